/*
 * Callback contract for the show phase of a rewarded-ad controller: failure to show, open,
 * completion and close. Every method has an empty default, so an implementer overrides only the
 * events it needs and ignores the rest.
 */
package jp.obnotia.sscore.rewardedad;

public interface SSCoreRewardedAdControllerShowDelegate {
    default void rewardedAdControllerDidFailToShow(SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdError error) { }

    default void rewardedAdControllerDidOpen(SSCoreRewardedAdController rewardedAdController) { }

    default void rewardedAdControllerDidComplete(SSCoreRewardedAdController rewardedAdController) { }

    /**
     * The boolean is passed straight through from whoever closes the ad; this interface adds no
     * meaning to it.
     */
    default void rewardedAdControllerDidClose(SSCoreRewardedAdController rewardedAdController, boolean didComplete) { }

    /**
     * Static no-op counterparts of the default methods, each taking the delegate as its first
     * argument.
     */
    final class DefaultImpls {
        public static void rewardedAdControllerDidFailToShow(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController, SSCoreRewardedAdError error) { }
        public static void rewardedAdControllerDidOpen(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController) { }
        public static void rewardedAdControllerDidComplete(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController) { }
        public static void rewardedAdControllerDidClose(SSCoreRewardedAdControllerShowDelegate self, SSCoreRewardedAdController rewardedAdController, boolean didComplete) { }
    }
}
