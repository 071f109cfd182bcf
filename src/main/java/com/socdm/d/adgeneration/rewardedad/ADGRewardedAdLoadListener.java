package com.socdm.d.adgeneration.rewardedad;

/**
 * Hears how a rewarded ad's load ends. After onLoaded, ADGRewardedAd.of(placementId) gives the ad
 * to show.
 */
public interface ADGRewardedAdLoadListener {
   void onLoaded(ADGRewardedAdResponseInfo responseInfo);

   void onFailedToLoad(ADGRewardedAdError error);
}
