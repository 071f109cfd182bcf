package jp.obnotia.sscore.rewardedad;

/**
 * How long one mediation of the waterfall may take to load before the next one is tried: 30
 * seconds at most, which is the default.
 */
public final class SSCoreRewardedAdMediationTimeout extends SSCoreRewardedAdMillisecondsValue {
    public SSCoreRewardedAdMediationTimeout(long value) { super(value, 0L, 30000L, null); }

    public static SSCoreRewardedAdMediationTimeout newDefault() { return new SSCoreRewardedAdMediationTimeout(30000L); }
}
