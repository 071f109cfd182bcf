/*
 * Wraps one SSCoreRewardedAdController for a placement and converts its callbacks into the SDK's
 * listener types. The constructor wires the core to the package name, a client for the ad server
 * domain, a reachability check, a default adapter factory with a house VAST configuration, and the
 * consent manager. load stores the listener and passes this object as the load delegate, so the
 * two did-load callbacks hear the core's result. show is gated by a ShowHandler: begin must
 * succeed before the core shows, and the wrapped delegate calls end on close or on failure to
 * show.
 */
package com.socdm.d.adgeneration.rewardedad;

import android.app.Activity;
import android.content.Context;

import jp.obnotia.sscore.adrequest.SSCoreChildDirected;
import jp.obnotia.sscore.adrequest.SSCorePermissionValidator;
import jp.obnotia.sscore.adrequest.SSCoreRewardedAdClient;
import jp.obnotia.sscore.device.SSCoreReachability;
import jp.obnotia.sscore.housevast.SSCoreHouseVASTConfiguration;
import jp.obnotia.sscore.http.SSCoreHttp;
import jp.obnotia.sscore.rewardedad.RewardedAdMediationLoader;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdController;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdControllerLoadDelegate;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdControllerShowDelegate;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdDefaultAdapterFactory;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdError;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdRequestTimeout;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdResponseInfo;
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent;
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManaging;

/**
 * The rewarded ad of one placement: the core controller that loads and shows it, and the host's
 * load listener.
 */
public final class RewardedAdController implements SSCoreRewardedAdControllerLoadDelegate {
   public enum ShowResult { ACCEPTED, REJECTED_ANOTHER_AD_SHOWING }

   private final SSCoreRewardedAdController core;
   /**
    * Package-private and replaced on each load, so only the latest listener hears results; results
    * are dropped while it is null.
    */
   ADGRewardedAdLoadListener loadListener;

   RewardedAdController(Context context, String placementId, SSCoreUserConsentManaging consent) {
      core = new SSCoreRewardedAdController(context.getPackageName(), placementId,
            SSCoreRewardedAdClient.defaultInstance(context, RewardedAdManager.Companion.adServerDomain(),
                  new SSCorePermissionValidator(context), consent),
            new SSCoreReachability.Reachability(context), new SSCoreRewardedAdDefaultAdapterFactory(context,
                  new SSCoreHouseVASTConfiguration("VAMP", SSCoreHttp.serviceURL(RewardedAdManager.OPT_OUT_URL), RewardedAdMediationLoader.SDK_VERSION)), consent, null);
   }

   void load(ADGRewardedAdRequest request, ADGRewardedAdLoadListener listener) {
      loadListener = listener;
      // The child-directed and under-age flags go as UNKNOWN. The timeout is seconds times 1000L,
      // so the product is a long, e.g. 30 s becomes 30000 ms.
      core.loadRewardedAd(request.isTestMode(), SSCoreChildDirected.UNKNOWN, SSCoreUnderAgeOfConsent.UNKNOWN, null, this,
            false, new SSCoreRewardedAdRequestTimeout(request.getRequestTimeoutSeconds() * 1000L));
   }

   @Override
   public void rewardedAdControllerDidLoad(SSCoreRewardedAdController controller, SSCoreRewardedAdResponseInfo responseInfo) {
      if (loadListener != null) {
         loadListener.onLoaded(ADGRewardedAdResponseInfo.Companion.from(responseInfo));
      }
   }

   @Override
   public void rewardedAdControllerDidFailToLoad(SSCoreRewardedAdController controller, SSCoreRewardedAdError error) {
      if (loadListener != null) {
         loadListener.onFailedToLoad(ADGRewardedAdError.Companion.from(error));
      }
   }

   public ADGRewardedAdResponseInfo getResponseInfo() {
      // Converts the core's current response info anew on each call.
      return ADGRewardedAdResponseInfo.Companion.from(core.getResponseInfo());
   }

   /** Shows the ad unless another ad shows; the handler hears when this show ends. */
   public ShowResult show(Activity activity, SSCoreRewardedAdControllerShowDelegate callback, RewardedAdManager.ShowHandler handler) {
      // begin returns false while another show holds the gate; the core is not called in that
      // case.
      if (!handler.begin()) {
         return ShowResult.REJECTED_ANOTHER_AD_SHOWING;
      }
      core.showRewardedAd(activity, new SSCoreRewardedAdControllerShowDelegate() {
         @Override
         public void rewardedAdControllerDidOpen(SSCoreRewardedAdController c) {
            callback.rewardedAdControllerDidOpen(c);
         }

         @Override
         public void rewardedAdControllerDidComplete(SSCoreRewardedAdController c) {
            callback.rewardedAdControllerDidComplete(c);
         }

         @Override
         public void rewardedAdControllerDidClose(SSCoreRewardedAdController c, boolean didComplete) {
            // The gate is released before forwarding, so a callback that starts another show finds
            // it open.
            handler.end();
            callback.rewardedAdControllerDidClose(c, didComplete);
         }

         @Override
         public void rewardedAdControllerDidFailToShow(SSCoreRewardedAdController c, SSCoreRewardedAdError error) {
            // A failed show releases the gate too; otherwise later shows would be rejected.
            handler.end();
            callback.rewardedAdControllerDidFailToShow(c, error);
         }
      });
      // ACCEPTED means the core was asked to show; opening or failing is reported later through
      // callback.
      return ShowResult.ACCEPTED;
   }
}
