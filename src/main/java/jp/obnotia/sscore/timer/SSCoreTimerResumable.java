package jp.obnotia.sscore.timer;

/**
 * A {@link SSCoreTimerSchedulable} whose countdown can be paused and resumed.
 */
public interface SSCoreTimerResumable extends SSCoreTimerSchedulable {
    void pauseTimer();

    void resumeTimer();
}
