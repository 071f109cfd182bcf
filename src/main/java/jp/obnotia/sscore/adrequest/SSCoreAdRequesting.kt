package jp.obnotia.sscore.adrequest

import org.json.JSONObject

/** Sends an ad request built from a [SSCoreAdRequest.Builder]; [AdClient] is the SDK's one. */
interface SSCoreAdRequesting {
    fun requestAd(builder: SSCoreAdRequest.Builder, callback: (JSONObject?, Throwable?) -> Unit)

    fun cancelRequest()
}
