/*
 * Runs one delayed or repeating task at a time on a single daemon thread, which does not keep the
 * process alive. All three methods lock the instance, and scheduling cancels the task scheduled
 * before.
 */
package jp.obnotia.sscore.timer;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The root timer: runs its task on a background thread of its own.
 */
final class Scheduler implements SSCoreTimerSchedulable {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "SSCoreScheduler");
        thread.setDaemon(true);
        return thread;
    });

    private ScheduledFuture<?> future;

    @Override
    public synchronized void cancelAndSchedule(long timeInterval, boolean isCycled, @NonNull Runnable task) {
        // Without this, the old task could still fire.
        cancelIfScheduled();
        // A cycled task first runs after timeInterval ms and then every timeInterval ms.
        future = isCycled
                ? executor.scheduleAtFixedRate(task, timeInterval, timeInterval, TimeUnit.MILLISECONDS)
                : executor.schedule(task, timeInterval, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void cancelIfScheduled() {
        if (future != null) {
            // false lets a run already in progress finish and stops only later runs.
            future.cancel(false);
            future = null;
        }
    }

    @Override
    public synchronized boolean isScheduled() {
        // A one-shot task that has run counts as done, so this returns false even though future
        // stays set.
        return future != null && !future.isDone();
    }
}
