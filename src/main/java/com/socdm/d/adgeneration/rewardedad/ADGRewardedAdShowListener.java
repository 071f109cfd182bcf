package com.socdm.d.adgeneration.rewardedad;

/** Hears a rewarded ad's show: it opened, it earned the reward, it closed, or it failed to show. */
public interface ADGRewardedAdShowListener {
   void onShow(ADGRewardedAd ad);

   void onReward(ADGRewardedAd ad);

   void onClose(ADGRewardedAd ad);

   void onFailedToShow(ADGRewardedAd ad, ADGRewardedAdError error);
}
