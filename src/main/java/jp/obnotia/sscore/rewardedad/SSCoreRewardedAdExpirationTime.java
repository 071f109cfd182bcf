/*
 * Milliseconds value type for ad expiry. It passes fixed bounds of 0 and 3,300,000 to its
 * superclass, and its default value equals that upper bound.
 */
package jp.obnotia.sscore.rewardedad;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SSCoreRewardedAdExpirationTime extends SSCoreRewardedAdMillisecondsValue {
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}

        public final SSCoreRewardedAdExpirationTime newDefault() { return new SSCoreRewardedAdExpirationTime(3300000L); }
    }

    public static final Companion Companion = new Companion(null);

    /**
     * 3,300,000 ms equals 55 minutes, the same figure that newDefault uses.
     */
    public SSCoreRewardedAdExpirationTime(long value) { super(value, 0L, 3300000L, null); }

    public static final SSCoreRewardedAdExpirationTime newDefault() { return Companion.newDefault(); }
}
