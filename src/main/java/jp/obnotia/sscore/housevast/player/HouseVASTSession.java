/*
 * Holds the state of one house VAST playback shared between the player activity, the measurement
 * session and the code driving playback, and routes events and commands to sinks on the main
 * thread. An activity binds through tryAttachActivity and unbinds through detachActivity, a
 * measurement session is attached and later closed, and detach or markDestroyed end the session's
 * use. Lifecycle fields are changed under lock, and most are volatile so the unlocked reads in
 * dispatch, send and the getters see recent writes. Events are dropped once detached or when the
 * owner no longer treats this key as current; commands are dropped once destroyed.
 */
package jp.obnotia.sscore.housevast.player;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementSession;
import jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement;
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan;
import jp.obnotia.sscore.logger.SSCoreLogger;

import jp.obnotia.sscore.housevast.engine.HouseVASTAttachListener;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Ref;

public final class HouseVASTSession {

    public final HouseVASTSessionKey key;

    public final HouseVASTRenderPlan plan;

    public final HouseVASTLoadedResources resources;

    public final HouseVASTSessionOwner owner;

    public final SSCoreHouseVASTPreparedMeasurement preparedMeasurement;

    /**
     * Guards activityRef, attachListener, measurementSession and the detached, destroyed and
     * measurementClosed flags where they must change or be read together.
     */
    public final Object lock;

    /**
     * Created only on first use, when a dispatch or send arrives off the main thread or a detach
     * must finish the activity from another thread.
     */
    public final Lazy<Handler> mainHandler;

    public volatile HouseVASTPlayerSink sink;

    public volatile HouseVASTCommandSink commandSink;

    /**
     * Weak so the session doesn't keep a finished activity alive; detachActivity clears it only
     * for the same instance.
     */
    public volatile WeakReference activityRef;

    public volatile SSCoreHouseVASTMeasurementSession measurementSession;

    /**
     * One-shot listener that the first successful attach takes and clears.
     */
    public volatile HouseVASTAttachListener attachListener;

    /**
     * Run at the start of tryAttachActivity before the lock is taken, letting tests interleave
     * other calls at that point.
     */
    public volatile Runnable raceHook;

    /**
     * Not volatile; read and written only under lock.
     */
    public boolean measurementClosed;

    public volatile boolean detached;

    public volatile boolean destroyed;

    public HouseVASTSession(HouseVASTSessionKey key, HouseVASTRenderPlan plan, HouseVASTLoadedResources resources, HouseVASTSessionOwner owner, SSCoreHouseVASTPreparedMeasurement preparedMeasurement) {
        this.key = key;
        this.plan = plan;
        this.resources = resources;
        this.owner = owner;
        this.preparedMeasurement = preparedMeasurement;
        this.lock = new Object();
        this.mainHandler = LazyKt.lazy(() -> new Handler(Looper.getMainLooper()));
    }

    public final HouseVASTSessionKey getKey() {
        return this.key;
    }

    public final HouseVASTRenderPlan getPlan() {
        return this.plan;
    }

    public final HouseVASTLoadedResources getResources() {
        return this.resources;
    }

    public final SSCoreHouseVASTPreparedMeasurement getPreparedMeasurement() {
        return this.preparedMeasurement;
    }

    public final void setSink(HouseVASTPlayerSink sink) {
        this.sink = sink;
    }

    public final boolean isDetached() {
        return this.detached;
    }

    public final void setCommandSink(HouseVASTCommandSink commandSink) {
        this.commandSink = commandSink;
    }

    public final SSCoreHouseVASTMeasurementSession getMeasurementSession() {
        return this.measurementSession;
    }

    public final void setMeasurementSession(SSCoreHouseVASTMeasurementSession session) {
        this.measurementSession = session;
    }

    public final void setAttachListener(HouseVASTAttachListener listener) {
        this.attachListener = listener;
    }

    public final Runnable getRaceHookForTesting() {
        return this.raceHook;
    }

    public final void setRaceHookForTesting(Runnable hook) {
        this.raceHook = hook;
    }

    public final boolean tryAttachActivity(SSCoreHouseVASTPlayerActivity activity) {
        Runnable hook = this.raceHook;
        if (hook != null) {
            hook.run();
        }
        HouseVASTAttachListener listenerToInvoke;
        synchronized (this.lock) {
            // Attach fails once the session is destroyed or detached, so a recreated activity
            // can't bind to an ended session.
            if (this.destroyed || this.detached) {
                return false;
            }
            this.activityRef = new WeakReference(activity);
            // Taking and clearing the listener under the lock means only one attach invokes it,
            // and it is invoked outside the lock.
            listenerToInvoke = this.attachListener;
            this.attachListener = null;
        }
        if (listenerToInvoke != null) {
            listenerToInvoke.invoke();
        }
        return true;
    }

    public final void detachActivity(SSCoreHouseVASTPlayerActivity activity) {
        synchronized (this.lock) {
            Reference reference = this.activityRef;
            SSCoreHouseVASTPlayerActivity bound = reference != null ? (SSCoreHouseVASTPlayerActivity) reference.get() : null;
            // Only the activity currently bound may clear the reference, so a stale activity
            // detaching after a new one attached leaves the new binding.
            if (bound == activity) {
                this.activityRef = null;
            }
        }
    }

    public final SSCoreHouseVASTMeasurementSession closeMeasurement() {
        synchronized (this.lock) {
            // Closing is final: afterwards attachMeasurement refuses any session, and the caller
            // gets the previous session, or null, to finish.
            this.measurementClosed = true;
            SSCoreHouseVASTMeasurementSession session = this.measurementSession;
            this.measurementSession = null;
            return session;
        }
    }

    public final boolean attachMeasurement(SSCoreHouseVASTMeasurementSession session) {
        synchronized (this.lock) {
            // Refused after detach or close so a late measurement session isn't stored on an ended
            // session.
            if (this.detached || this.measurementClosed) {
                return false;
            }
            this.measurementSession = session;
            return true;
        }
    }

    public final void detach(boolean finishActivity) {
        Ref.ObjectRef<SSCoreHouseVASTPlayerActivity> activityRef = new Ref.ObjectRef<>();
        synchronized (this.lock) {
            // Setting detached and dropping the sink under the lock means events already posted
            // are dropped when they run.
            this.detached = true;
            this.sink = null;
            Reference reference = this.activityRef;
            activityRef.element = reference != null ? (SSCoreHouseVASTPlayerActivity) reference.get() : null;
        }
        SSCoreHouseVASTPlayerActivity activity = activityRef.element;
        // The activity is read under the lock but finished outside it, on the main thread.
        if (finishActivity && activity != null) {
            // The activity has to be closed on the main thread.
            Runnable runnable = () -> closeDetachedActivity(activityRef);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                this.mainHandler.getValue().post(runnable);
            }
        }
    }

    public final void clearSink(HouseVASTPlayerSink sink) {
        // Clears only if the given sink is still current, so an older sink can't remove a newer
        // one.
        if (this.sink == sink) {
            this.sink = null;
        }
    }

    public final void markDestroyed() {
        synchronized (this.lock) {
            this.destroyed = true;
        }
    }

    public final void dispatch(HouseVASTPlayerEvent event) {
        // Events reach the sink on the main thread, run directly there or posted otherwise, and
        // are checked against session state only when they run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatchEventToSink(this, event);
        } else {
            this.mainHandler.getValue().post(() -> dispatchEventToSink(this, event));
        }
    }

    public final void send(HouseVASTPlayerCommand command) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendCommandToSink(this, command);
        } else {
            this.mainHandler.getValue().post(() -> sendCommandToSink(this, command));
        }
    }

    public final boolean isAttached() {
        boolean attached;
        synchronized (this.lock) {
            Reference reference = this.activityRef;
            attached = (reference != null ? (SSCoreHouseVASTPlayerActivity) reference.get() : null) != null;
        }
        return attached;
    }

    public final boolean hasSink() {
        return this.sink != null;
    }

    public final boolean isDestroyed() {
        return this.destroyed;
    }

    public static final void closeDetachedActivity(Ref.ObjectRef<SSCoreHouseVASTPlayerActivity> activityRef) {
        // Reached only after detach checked that element is non-null.
        activityRef.element.closeFromSession();
    }

    public static final void dispatchEventToSink(HouseVASTSession session, HouseVASTPlayerEvent event) {
        // Checks run in order: detached, then not current per the owner, then no sink. A
        // RuntimeException from the sink is logged so it doesn't propagate into the caller or the
        // main looper.
        if (session.detached) {
            SSCoreLogger.DEFAULT.warn("The house VAST session is detached. The player event is dropped.");
        } else if (!session.owner.isCurrentSession(session.key)) {
            SSCoreLogger.DEFAULT.warn("The house VAST session is not current. The player event is dropped.");
        } else {
            HouseVASTPlayerSink sink = session.sink;
            if (sink == null) {
                return;
            }
            try {
                sink.onEvent(event);
            } catch (RuntimeException e) {
                SSCoreLogger.DEFAULT.error("Could not dispatch the player event.", e);
            }
        }
    }

    public static final void sendCommandToSink(HouseVASTSession session, HouseVASTPlayerCommand command) {
        // Commands are still delivered after detach; only destruction stops them.
        if (session.destroyed) {
            SSCoreLogger.DEFAULT.warn("The house VAST session is destroyed. The player command is dropped.");
            return;
        }
        HouseVASTCommandSink sink = session.commandSink;
        if (sink == null) {
            return;
        }
        sink.onCommand(command);
    }
}
