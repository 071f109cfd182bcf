package jp.obnotia.sscore.rewardedad;

/**
 * Receives show-phase events from a controller. Every callback has an empty default in
 * DefaultImpls.
 */
public interface SSCoreRewardedAdControllerShowDelegate {
    void rewardedAdControllerDidFailToShow(SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdError error);

    void rewardedAdControllerDidOpen(SSCoreRewardedAdController rewardedAdController);

    void rewardedAdControllerDidComplete(SSCoreRewardedAdController rewardedAdController);

    void rewardedAdControllerDidClose(SSCoreRewardedAdController rewardedAdController, boolean didComplete);

    /**
     * Empty defaults, so an implementer overrides only the events it cares about.
     */
    final class DefaultImpls {
        public static void rewardedAdControllerDidFailToShow(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdError error) { }
        public static void rewardedAdControllerDidOpen(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController) { }
        public static void rewardedAdControllerDidComplete(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController) { }
        public static void rewardedAdControllerDidClose(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController, boolean didComplete) { }
    }
}
