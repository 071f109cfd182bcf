/*
 * Contract for a mediation adapter driven by the core rewarded ad SDK. It re-declares the members
 * of the core mediation interface and adds destroy. load takes a single callback that receives a
 * Throwable, and show takes separate callbacks for show, close, reward and show failure.
 * DefaultImpls lets Java implementers reuse the core default for the resolved network name.
 */
package com.socdm.d.adgeneration.rewardedad;

import android.app.Activity;

import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediation;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationParameter;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationResponseInfo;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationTimeoutFallbackAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface ADGRewardedAdMediation extends SSCoreRewardedAdMediation {
   @Override
   SSCoreRewardedAdMediationTimeoutFallbackAction getTimeoutFallbackAction();

   @Override
   String getResolvedAdNetworkName();

   @Override
   SSCoreRewardedAdMediationResponseInfo getResponseInfo();

   @Override
   boolean isSupportedOSVersion();

   @Override
   void prepare(SSCoreRewardedAdMediationParameter parameter);

   @Override
   void load(Function1<? super Throwable, Unit> loadCallback);

   @Override
   void setResponseInfo(SSCoreRewardedAdMediationResponseInfo responseInfo);

   @Override
   void show(Activity activity, Function0<Unit> onShow, Function0<Unit> onClose, Function1<? super Boolean, Unit> onReward,
         Function1<? super Throwable, Unit> onFailedToShow);

   /**
    * The one member here that does not override the core interface.
    */
   void destroy();

   @Override
   boolean isVASTAd();

   @Override
   String getAdapterClassName();

   final class DefaultImpls {
      /**
       * Static bridge to the core interface's default, for implementers that cannot inherit Kotlin
       * default methods.
       */
      public static String getResolvedAdNetworkName(ADGRewardedAdMediation mediation) {
         return SSCoreRewardedAdMediation.DefaultImpls.getResolvedAdNetworkName(mediation);
      }
   }
}
