/*
 * Schedules watchdog actions on a single handler for the main looper, and returns a handle whose
 * call removes that pending action.
 */
package jp.obnotia.sscore.housevast.engine;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class MainHandlerWatchdogScheduler implements HouseVASTWatchdogScheduler {
    public static final MainHandlerWatchdogScheduler INSTANCE = new MainHandlerWatchdogScheduler();
    public static final Lazy<Handler> handler = LazyKt.lazy(() -> new Handler(Looper.getMainLooper()));

    @Override
    public HouseVASTWatchdog schedule(long delay, Runnable action) {
        handler.getValue().postDelayed(action, delay);
        // The handle removes by Runnable identity, so cancelling also drops any other pending post
        // of the same Runnable instance.
        return () -> removeCallback(action);
    }

    public static final void removeCallback(Runnable action) {
        handler.getValue().removeCallbacks(action);
    }
}
