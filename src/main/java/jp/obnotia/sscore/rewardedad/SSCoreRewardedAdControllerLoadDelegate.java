/*
 * Callback contract for the load phase of a rewarded-ad controller. Implementers must handle a
 * successful load, which comes with response info, and a failed load, which comes with an error.
 * Expiry, mediation-list resolution and the start and finish of each mediation are optional hooks.
 * They default to no-ops, so a delegate overrides only the stages it wants to observe.
 */
package jp.obnotia.sscore.rewardedad;

public interface SSCoreRewardedAdControllerLoadDelegate {
    void rewardedAdControllerDidLoad(SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdResponseInfo responseInfo);

    void rewardedAdControllerDidFailToLoad(SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdError error);

    default void rewardedAdControllerDidExpire(SSCoreRewardedAdController rewardedAdController) { }

    /**
     * Receives the resolved list together with the reason string that accompanied its resolution.
     */
    default void rewardedAdControllerDidResolveMediationList(SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdMediationList mediationList, String reason) { }

    default void rewardedAdControllerDidStartMediation(SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdMediation mediation) { }

    /**
     * Receives the same mediation object that was passed to the start hook, plus an error value.
     */
    default void rewardedAdControllerDidFinishMediation(SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdMediation mediation, SSCoreRewardedAdError error) { }

    /**
     * Static no-op counterparts of the four default methods. Each takes the delegate as its first
     * argument and does nothing.
     */
    final class DefaultImpls {
        public static void rewardedAdControllerDidExpire(SSCoreRewardedAdControllerLoadDelegate self, SSCoreRewardedAdController rewardedAdController) { }
        public static void rewardedAdControllerDidResolveMediationList(SSCoreRewardedAdControllerLoadDelegate self, SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdMediationList mediationList, String reason) { }
        public static void rewardedAdControllerDidStartMediation(SSCoreRewardedAdControllerLoadDelegate self, SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdMediation mediation) { }
        public static void rewardedAdControllerDidFinishMediation(SSCoreRewardedAdControllerLoadDelegate self, SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdMediation mediation, SSCoreRewardedAdError error) { }
    }
}
