package jp.obnotia.sscore.rewardedad;

import android.app.Activity;

import unnamed.Action;
import unnamed.Callback;

/**
 * Adapter for one ad network entry in a mediation list.
 */
public interface SSCoreRewardedAdMediation {
    void prepare(SSCoreRewardedAdMediationParameter parameter);

    void load(Callback onFinish);

    void show(Activity activity, Action onOpen, Action onComplete, Callback onClose, Callback onError);

    String getAdapterClassName();

    String getResolvedAdNetworkName();

    SSCoreRewardedAdMediationResponseInfo getResponseInfo();

    void setResponseInfo(SSCoreRewardedAdMediationResponseInfo mediationResponseInfo);

    SSCoreRewardedAdMediationTimeoutFallbackAction getTimeoutFallbackAction();

    /**
     * advanceToNextVASTMediation scans for this flag.
     */
    boolean isVASTAd();

    boolean isSupportedOSVersion();

    final class DefaultImpls {
        /**
         * By default no resolved network name is reported.
         */
        public static String getResolvedAdNetworkName(SSCoreRewardedAdMediation self) { return null; }
    }
}
