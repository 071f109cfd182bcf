/*
 * Public handle for a rewarded ad bound to one placement. The static load, clearLoadListener and
 * of calls all forward to the shared RewardedAdManager instance, and of wraps the controller that
 * the manager holds for a placement id. show passes the activity, a callback wrapping the listener
 * and a handler from the manager to the controller. When the controller answers that another ad is
 * showing, the manager's rejectShow is called with a callback carrying the same listener and this
 * ad.
 */
package com.socdm.d.adgeneration.rewardedad;

import android.app.Activity;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Unit;

public final class ADGRewardedAd {
   /**
    * Singleton holding the static operations; the static methods of the outer class delegate to
    * it.
    */
   public static final ADGRewardedAd.Companion Companion = new ADGRewardedAd.Companion((DefaultConstructorMarker)null);
   final RewardedAdController controller;
   final RewardedAdManager adManager;

   public ADGRewardedAd(RewardedAdController controller, RewardedAdManager adManager) {
      this.controller = controller;
      this.adManager = adManager;
   }

   private static final Unit dispatchShowFailed(ADGRewardedAdShowListener listener, ADGRewardedAd baseAd, ADGRewardedAdError error) {
      listener.onFailedToShow(baseAd, error);
      return Unit.INSTANCE;
   }

   /**
    * Public entry point to the private dispatcher. It always returns Unit.INSTANCE after the
    * listener has been told of the failure.
    */
   public static Unit notifyShowFailed(ADGRewardedAdShowListener listener, ADGRewardedAd baseAd, ADGRewardedAdError error) {
      return dispatchShowFailed(listener, baseAd, error);
   }

   public final ADGRewardedAdResponseInfo getResponseInfo() {
      return this.controller.getResponseInfo();
   }

   public final void show(Activity activity, ADGRewardedAdShowListener listener) {
      RewardedAdController controller = this.controller;
      // Only REJECTED_ANOTHER_AD_SHOWING is acted on here; any other result leaves reporting to
      // the RewardedAdShowCallback passed into show.
      if (controller.show(activity, new RewardedAdShowCallback(listener, this), this.adManager.createShowHandler(controller)) == RewardedAdController.ShowResult.REJECTED_ANOTHER_AD_SHOWING) {
         this.adManager.rejectShow(new ShowRejectedCallback(listener, this, (byte)0));
      }

   }

   public static final void clearLoadListener(String placementId) {
      Companion.clearLoadListener(placementId);
   }

   public static final void load(Context context, String optionalParams, ADGRewardedAdRequest adConfig, ADGRewardedAdLoadListener adLoadListener) {
      Companion.load(context, optionalParams, adConfig, adLoadListener);
   }

   public static final ADGRewardedAd of(String placementId) {
      return Companion.of(placementId);
   }

   public static final class Companion {
      private Companion() {
      }

      public final void load(Context context, String optionalParams, ADGRewardedAdRequest adConfig, ADGRewardedAdLoadListener adLoadListener) {
         RewardedAdManager.Companion.getInstance().load(context, optionalParams, adConfig, adLoadListener);
      }

      public final void clearLoadListener(String placementId) {
         RewardedAdManager.Companion.getInstance().clearLoadListener(placementId);
      }

      public final ADGRewardedAd of(String placementId) {
         RewardedAdManager adManager = RewardedAdManager.Companion.getInstance();
         RewardedAdController controller = adManager.getController(placementId);
         // When the manager has no controller for placementId, null is returned rather than an
         // exception thrown, so callers must null-check before calling show.
         return controller != null ? new ADGRewardedAd(controller, adManager) : null;
      }

      /**
       * The marker argument is ignored; this only delegates to the private constructor so the
       * static Companion field can be built.
       */
      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
