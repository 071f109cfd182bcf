/*
 * Contract for one ad-network adapter in a mediation chain: prepare it with parameters, then load,
 * then show with open, complete, close and error callbacks. Response info is held by the adapter
 * and can be set from outside, and its timeout fallback action tells a mediation list where to
 * move next.
 */
package jp.obnotia.sscore.rewardedad;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface SSCoreRewardedAdMediation {
    void prepare(SSCoreRewardedAdMediationParameter parameter);

    void load(Function1<? super Throwable, Unit> onFinish);

    void show(Activity activity, Function0<Unit> onOpen, Function0<Unit> onComplete, Function1<? super Boolean, Unit> onClose,
            Function1<? super Throwable, Unit> onError);

    String getAdapterClassName();

    String getResolvedAdNetworkName();

    SSCoreRewardedAdMediationResponseInfo getResponseInfo();

    void setResponseInfo(SSCoreRewardedAdMediationResponseInfo mediationResponseInfo);

    SSCoreRewardedAdMediationTimeoutFallbackAction getTimeoutFallbackAction();

    boolean isVASTAd();

    boolean isSupportedOSVersion();

    final class DefaultImpls {
        /**
         * By default an adapter reports no resolved network name.
         */
        public static String getResolvedAdNetworkName(SSCoreRewardedAdMediation self) { return null; }
    }
}
