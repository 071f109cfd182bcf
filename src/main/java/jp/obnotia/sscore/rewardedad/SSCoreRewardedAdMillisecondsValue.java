package jp.obnotia.sscore.rewardedad;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A span of time in milliseconds, kept within its kind's bounds: a value below the least is the
 * least, one above the most is the most.
 */
public abstract class SSCoreRewardedAdMillisecondsValue {
    private final long timeInMilliseconds;

    protected SSCoreRewardedAdMillisecondsValue(long value, long min, long max, DefaultConstructorMarker marker) {
        this.timeInMilliseconds = Math.max(min, Math.min(max, value));
    }

    public final long getTimeInMilliseconds() {
        return timeInMilliseconds;
    }

    @Override
    public String toString() {
        return String.valueOf(timeInMilliseconds);
    }
}
