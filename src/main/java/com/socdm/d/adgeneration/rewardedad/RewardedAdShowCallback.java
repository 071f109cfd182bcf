/*
 * Adapts the core rewarded-ad controller's show delegate to the host's show listener. Each of the
 * four controller events calls one listener method with the same ad, whichever controller reported
 * it.
 */
package com.socdm.d.adgeneration.rewardedad;

import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdController;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdControllerShowDelegate;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdError;

/** Tells the host's show listener what the core controller reports of one show of the ad. */
final class RewardedAdShowCallback implements SSCoreRewardedAdControllerShowDelegate {
   private final ADGRewardedAdShowListener listener;
   private final ADGRewardedAd ad;

   RewardedAdShowCallback(ADGRewardedAdShowListener listener, ADGRewardedAd ad) {
      this.listener = listener;
      this.ad = ad;
   }

   @Override
   public void rewardedAdControllerDidOpen(SSCoreRewardedAdController controller) {
      listener.onShow(ad);
   }

   @Override
   public void rewardedAdControllerDidComplete(SSCoreRewardedAdController controller) {
      listener.onReward(ad);
   }

   @Override
   public void rewardedAdControllerDidClose(SSCoreRewardedAdController controller, boolean didComplete) {
      // Closing calls onClose whatever didComplete says; the reward is reported only through
      // rewardedAdControllerDidComplete.
      listener.onClose(ad);
   }

   @Override
   public void rewardedAdControllerDidFailToShow(SSCoreRewardedAdController controller, SSCoreRewardedAdError error) {
      // The core error is converted to the host's error type before it reaches the listener.
      listener.onFailedToShow(ad, ADGRewardedAdError.Companion.from(error));
   }
}
