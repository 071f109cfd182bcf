/*
 * Wraps a resumable timer so that every pause, resume, cancel and schedule call reaches the
 * delegate through a poster, by default the main thread. A generation counter, guarded by a lock,
 * protects callers from stale work: cancelIfScheduled and cancelAndSchedule increment it, and each
 * posted task captures the value current when it was created. A task that finds the counter has
 * since moved on does nothing. A scheduled runnable is checked twice: once when the delegate call
 * is posted, and again after the delegate fires and the runnable is posted back through the
 * poster. isScheduled is the one call that reads the delegate directly instead of going through
 * the poster.
 */
package jp.obnotia.sscore.timer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * A {@link SSCoreTimerResumable} decorator that forwards every call to its delegate through its
 * poster (the main thread by default), and whose
 * {@link #cancelAndSchedule(long, boolean, Runnable)} implementation guarantees that the runnable
 * passed to it will always be executed through that poster.
 */
public final class SSCoreMainThreadTimer implements SSCoreTimerResumable {
    /**
     * Receives every forwarded call. It is only touched inside poster tasks, apart from
     * isScheduled.
     */
    public final SSCoreTimerResumable delegate;

    /**
     * Called with a Function0 task, and decides on which thread, and how soon, the task runs.
     */
    public final Function1 poster;

    /**
     * Guards only the generation counter. No delegate calls are made while the lock is held.
     */
    public final Object lock;

    /**
     * Only cancelIfScheduled and cancelAndSchedule increment this counter, and every posted task
     * compares its captured value against it before acting.
     */
    public long generation;

    /**
     * Uses a scheduled timer as the delegate, with a poster bound to the main looper, so delegate
     * calls run inline when made on the main thread and are posted there otherwise.
     */
    public SSCoreMainThreadTimer() {
        this(new SSCoreScheduledTimer(),
                new MainThreadPoster(Looper.getMainLooper(), new Handler(Looper.getMainLooper())));
    }

    public SSCoreMainThreadTimer(@NonNull SSCoreTimerResumable delegate,
                                 @NonNull Function1 poster) {
        this.delegate = delegate;
        this.poster = poster;
        this.lock = new Object();
    }

    @Override
    public void pauseTimer() {
        // Pause reads the counter without incrementing it, so it never invalidates a pending
        // schedule. A later cancel or schedule does invalidate the pause: paused at generation 3,
        // then rescheduled to 4 before the task runs, the pause task sees 3 != 4 and skips, and
        // the new schedule stays running.
        final long generation;
        synchronized (this.lock) {
            generation = this.generation;
        }

        final class PauseTimerTask extends Lambda implements Function0 {

            PauseTimerTask() {
                super(0);
            }

            @Override
            public Object invoke() {
                runIfCurrent();
                return Unit.INSTANCE;
            }

            private void runIfCurrent() {
                boolean isCurrentGeneration;
                synchronized (lock) {
                    // The local generation shadows the field, so the qualified this reference is
                    // needed to read the live counter.
                    isCurrentGeneration = generation == SSCoreMainThreadTimer.this.generation;
                }
                if (isCurrentGeneration) {
                    delegate.pauseTimer();
                }
            }
        }
        this.poster.invoke(new PauseTimerTask());
    }

    @Override
    public void resumeTimer() {
        // Like pause, resume does not advance the counter, so a cancel or schedule issued after it
        // makes this resume a no-op.
        final long generation;
        synchronized (this.lock) {
            generation = this.generation;
        }

        final class ResumeTimerTask extends Lambda implements Function0 {

            ResumeTimerTask() {
                super(0);
            }

            @Override
            public Object invoke() {
                runIfCurrent();
                return Unit.INSTANCE;
            }

            private void runIfCurrent() {
                boolean isCurrentGeneration;
                synchronized (lock) {
                    isCurrentGeneration = generation == SSCoreMainThreadTimer.this.generation;
                }
                if (isCurrentGeneration) {
                    delegate.resumeTimer();
                }
            }
        }
        this.poster.invoke(new ResumeTimerTask());
    }

    @Override
    public void cancelIfScheduled() {
        final long generation;
        synchronized (this.lock) {
            // The counter is pre-incremented, so this cancel's own task matches while every task
            // captured earlier now fails its check.
            generation = ++this.generation;
        }

        final class CancelIfScheduledTask extends Lambda implements Function0 {

            CancelIfScheduledTask() {
                super(0);
            }

            @Override
            public Object invoke() {
                runIfCurrent();
                return Unit.INSTANCE;
            }

            private void runIfCurrent() {
                boolean isCurrentGeneration;
                synchronized (lock) {
                    isCurrentGeneration =
                            generation == SSCoreMainThreadTimer.this.generation;
                }
                if (isCurrentGeneration) {
                    delegate.cancelIfScheduled();
                }
            }
        }
        this.poster.invoke(new CancelIfScheduledTask());
    }

    @Override
    public boolean isScheduled() {
        return this.delegate.isScheduled();
    }

    @Override
    public void cancelAndSchedule(long initialDelay, boolean tolerance,
                                  @NonNull Runnable runnable) {
        final long generation;
        synchronized (this.lock) {
            // Incrementing here discards every earlier queued pause, resume, cancel or schedule.
            // Only this newest schedule reaches the delegate.
            generation = ++this.generation;
        }

        final class CancelAndScheduleTask extends Lambda implements Function0 {

            CancelAndScheduleTask() {
                super(0);
            }

            @Override
            public Object invoke() {
                runIfCurrent();
                return Unit.INSTANCE;
            }

            private void runIfCurrent() {
                boolean isCurrentGeneration;
                synchronized (lock) {
                    isCurrentGeneration =
                            generation == SSCoreMainThreadTimer.this.generation;
                }
                if (!isCurrentGeneration) {
                    return;
                }

                // The delegate may fire its callback on its own thread, so the runnable is not run
                // directly but handed to postRunnable to hop back through the poster.
                SSCoreTimerResumable timer = delegate;
                SSCoreMainThreadTimer instance = SSCoreMainThreadTimer.this;
                timer.cancelAndSchedule(initialDelay, tolerance, () ->
                        postRunnable(instance, generation, runnable)
                );
            }

            /**
             * Checks the same captured generation again when the posted runnable finally runs.
             * Example: a schedule is made at generation 5 and the delegate fires, but
             * cancelIfScheduled moves the counter to 6 before the posted task runs, so the
             * runnable is skipped.
             */
            private void postRunnable(@NonNull SSCoreMainThreadTimer instance,
                                      final long generation,
                                      @NonNull final Runnable runnable) {
                instance.poster.invoke(new Function0() {
                    @Override
                    public Object invoke() {
                        runIfCurrent();
                        return Unit.INSTANCE;
                    }

                    private void runIfCurrent() {
                        boolean isCurrentGeneration;
                        synchronized (lock) {
                            isCurrentGeneration = generation == SSCoreMainThreadTimer.this.generation;
                        }
                        if (isCurrentGeneration) {
                            runnable.run();
                        }
                    }
                });
            }
        }
        // When called on the poster's own thread, the default poster runs this task inline before
        // cancelAndSchedule returns.
        this.poster.invoke(new CancelAndScheduleTask());
    }
}
