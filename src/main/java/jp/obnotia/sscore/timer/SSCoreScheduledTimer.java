package jp.obnotia.sscore.timer;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.type.Optional;

/**
 * A {@link SSCoreTimerResumable} that has pause/resume capabilities on top of having
 * the {@link Scheduler} at the root. Cancelation of this timer also cancels the underlying
 * scheduler.
 */
public final class SSCoreScheduledTimer implements SSCoreTimerResumable {
    public final SSCoreTimerSchedulable scheduler;

    public Optional<Long> scheduledAt = Optional.empty();

    public Optional<Long> pausedAt = Optional.empty();

    public Optional<Runnable> pendingTask = Optional.empty();

    /**
     * Creates a timer with the given root {@link SSCoreTimerSchedulable}.
     */
    public SSCoreScheduledTimer(@NonNull SSCoreTimerSchedulable timer) {
        this.scheduler = timer;
    }

    /**
     * Creates a timer using the default root timer {@link Scheduler}.
     */
    public SSCoreScheduledTimer() {
        this(new Scheduler());
    }

    @Override
    public void cancelAndSchedule(long timeInterval,
                                  boolean isCycled,
                                  @NonNull Runnable task) {
        this.cancelIfScheduled();
        // The deadline is kept as an absolute wall-clock time. Time spent paused still counts
        // toward it rather than extending it.
        long scheduledAtValue = System.currentTimeMillis() + timeInterval;
        this.scheduledAt = Optional.of(scheduledAtValue);
        this.pendingTask = Optional.of(task);
        this.scheduleFor(timeInterval);
    }

    @Override
    public void cancelIfScheduled() {
        this.scheduler.cancelIfScheduled();
        this.scheduledAt = Optional.empty();
        this.pausedAt = Optional.empty();
        this.pendingTask = Optional.empty();
    }

    @Override
    public boolean isScheduled() {
        return this.scheduler.isScheduled();
    }

    @Override
    public void pauseTimer() {
        // If nothing is scheduled, or the timer is already paused (the scheduler was cancelled),
        // this returns early and pausedAt keeps its earlier value.
        if (!this.scheduler.isScheduled()) {
            return;
        }
        this.pausedAt = Optional.of(System.currentTimeMillis());
        this.scheduler.cancelIfScheduled();
    }

    @Override
    public void resumeTimer() {
        // Resume does nothing unless a pause was recorded on a pending schedule. Resuming without
        // a prior pause, or resuming twice, has no effect.
        if (this.scheduledAt.isPresent() &&
                this.pausedAt.isPresent() &&
                this.pendingTask.isPresent()) {
            try {
                long scheduledAtValue = this.scheduledAt.unwrap();
                Runnable task = this.pendingTask.unwrap();

                long currentMilliseconds = System.currentTimeMillis();
                // Example: scheduling 5000 ms at time 1000 gives scheduledAt 6000. If paused at
                // 3000 and resumed at 4000, the task is rescheduled for 2000 ms. If resumed at or
                // after 6000, it runs immediately on the calling thread.
                if (currentMilliseconds >= scheduledAtValue) {
                    this.scheduledAt = Optional.empty();
                    this.pausedAt = Optional.empty();
                    this.pendingTask = Optional.empty();
                    task.run();
                } else {
                    this.pausedAt = Optional.empty();
                    this.scheduleFor(scheduledAtValue - currentMilliseconds);
                }
            } catch (Optional.NotPresentException ignored) {
            }
        }
    }

    public final void scheduleFor(long timeInterval) {
        this.scheduler.cancelAndSchedule(
                timeInterval,
                false,
                this::runPendingTask
        );
    }

    /**
     * Runs when the scheduler fires. It clears all state before the task runs, so that a later
     * resume finds nothing to run and a schedule made by the task stands.
     */
    public final void runPendingTask() {
        Optional<Runnable> task = this.pendingTask;
        this.scheduledAt = Optional.empty();
        this.pausedAt = Optional.empty();
        this.pendingTask = Optional.empty();
        try {
            task.unwrap().run();
        } catch (Optional.NotPresentException ignored) {
        }
    }
}
