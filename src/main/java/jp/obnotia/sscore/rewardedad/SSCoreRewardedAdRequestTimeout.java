package jp.obnotia.sscore.rewardedad;

/**
 * How long a whole load may take, from the ad request to the mediation that loads: 60 seconds at
 * most, which is the default.
 */
public final class SSCoreRewardedAdRequestTimeout extends SSCoreRewardedAdMillisecondsValue {
    public SSCoreRewardedAdRequestTimeout(long value) { super(value, 0L, 60000L, null); }

    public static SSCoreRewardedAdRequestTimeout newDefault() { return new SSCoreRewardedAdRequestTimeout(60000L); }
}
