/*
 * Receives progress events while a mediation list is loaded. Implementers must handle the start
 * and finish of each mediation, while list resolution is optional and defaults to a no-op.
 */
package jp.obnotia.sscore.rewardedad;

public interface SSCoreRewardedAdMediationProgress {
    default void rewardedAdMediationListDidResolve(SSCoreRewardedAdMediationList mediationList, String reason) { }

    void rewardedAdMediationDidStart(SSCoreRewardedAdMediation mediation);

    /**
     * Reports a finished mediation together with an error value.
     */
    void rewardedAdMediationDidFinish(SSCoreRewardedAdMediation mediation, SSCoreRewardedAdError error);

    final class DefaultImpls {
        public static void rewardedAdMediationListDidResolve(SSCoreRewardedAdMediationProgress self, SSCoreRewardedAdMediationList mediationList, String reason) { }
    }
}
