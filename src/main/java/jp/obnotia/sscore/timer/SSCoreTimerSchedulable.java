package jp.obnotia.sscore.timer;

import androidx.annotation.NonNull;

/**
 * A timer that runs one task after a delay (again and again when cycled); scheduling replaces the
 * task scheduled before.
 */
public interface SSCoreTimerSchedulable {
    void cancelAndSchedule(long timeInterval, boolean isCycled, @NonNull Runnable task);

    default void cancelAndSchedule(long timeInterval, @NonNull Runnable task) {
        cancelAndSchedule(timeInterval, false, task);
    }

    void cancelIfScheduled();

    boolean isScheduled();
}
