package com.socdm.d.adgeneration.rewardedad

import android.content.Context
import jp.obnotia.sscore.adrequest.SSCoreAdServerDomain
import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManager

/** The app's rewarded ads, one controller a placement; one ad shows at a time (main thread). */
class RewardedAdManager private constructor() {
    private val controllers = mutableMapOf<String, RewardedAdController>()
    private var showing: RewardedAdController? = null

    /** One show of a controller: it begins only while no ad shows, and ends when the ad closes or fails to show. */
    inner class ShowHandler(private val controller: RewardedAdController) {
        fun begin(): Boolean = (showing == null).also { if (it) showing = controller }

        fun end() {
            if (showing === controller) showing = null
        }
    }

    fun load(context: Context, placementId: String, request: ADGRewardedAdRequest, listener: ADGRewardedAdLoadListener?) {
        val app = context.applicationContext
        controllers.getOrPut(placementId) { RewardedAdController(app, placementId, SSCoreUserConsentManager.createInstance(app)) }
            .load(request, listener)
    }

    fun clearLoadListener(placementId: String) {
        controllers[placementId]?.loadListener = null
    }

    fun getController(placementId: String): RewardedAdController? = controllers[placementId]

    fun createShowHandler(controller: RewardedAdController) = ShowHandler(controller)

    fun rejectShow(callback: (ADGRewardedAdError) -> Unit) {
        callback(ADGRewardedAdError(ADGRewardedAdErrorCode.INVALID_STATE, "Another rewarded ad is showing"))
    }

    companion object {
        /** The ad server; the SDK's service setting (SSCoreHttp.SERVICE_BASE_URL) moves it. */
        const val AD_SERVER_URL = "https://sscore-ad.example"

        /** The privacy page of an ad whose VAST names none; moved the same way. */
        const val OPT_OUT_URL = "https://sscore-ad.example/optout"

        private val INSTANCE = RewardedAdManager()

        @JvmStatic
        fun getInstance() = INSTANCE

        @JvmStatic
        fun adServerDomain() = SSCoreAdServerDomain(SSCoreHttp.serviceURL(AD_SERVER_URL))
    }
}
