package jp.obnotia.sscore.rewardedad;

import java.util.Map;

import jp.obnotia.sscore.adrequest.SSCoreChildDirected;
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent;

import unnamed.LoadCallback;

/**
 * Loads a rewarded ad through mediation. List and per-mediation progress go to progress, and the
 * outcome goes to onFinish.
 */
public interface SSCoreRewardedAdMediationLoadable {
    void loadRewardedAd(String adapterClassName, String placementID, boolean testMode, boolean debugMode, SSCoreChildDirected childDirected, SSCoreUnderAgeOfConsent underAgeOfConsent, Map<String, ? extends Object> mediationParams, String landingURL, boolean isVASTEnabled, SSCoreRewardedAdRequestTimeout requestTimeout, SSCoreRewardedAdMediationProgress progress, LoadCallback onFinish);

    void cancelLoading();

    final class DefaultImpls {
        /**
         * By default cancelling does nothing.
         */
        public static void cancelLoading(SSCoreRewardedAdMediationLoadable self) { }
    }
}
