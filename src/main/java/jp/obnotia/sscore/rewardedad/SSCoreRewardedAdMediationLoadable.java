/*
 * Contract for a loader that builds a mediation list for one ad slot. It reports each stage to the
 * progress object and hands the list, a reason string and an error to onFinish. Cancelling
 * defaults to a no-op.
 */
package jp.obnotia.sscore.rewardedad;

import java.util.Map;

import jp.obnotia.sscore.adrequest.SSCoreChildDirected;
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public interface SSCoreRewardedAdMediationLoadable {
    /**
     * The caller supplies every targeting and consent flag; the result arrives only through the
     * three-argument onFinish callback.
     */
    void loadRewardedAd(String slotId, String appId, boolean isTestMode, boolean isCreative, SSCoreChildDirected childDirected, SSCoreUnderAgeOfConsent underAgeOfConsent, Map<String, ? extends Object> aditems, String forceMediationKey, boolean selectAll, SSCoreRewardedAdRequestTimeout requestTimeout, SSCoreRewardedAdMediationProgress progress,
            Function3<? super SSCoreRewardedAdMediationList, ? super String, ? super SSCoreRewardedAdError, Unit> onFinish);

    void cancelLoading();

    final class DefaultImpls {
        /**
         * Static no-op counterpart of the default cancelLoading.
         */
        public static void cancelLoading(SSCoreRewardedAdMediationLoadable self) { }
    }
}
