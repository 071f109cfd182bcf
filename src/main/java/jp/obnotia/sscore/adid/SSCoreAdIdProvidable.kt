package jp.obnotia.sscore.adid

import jp.obnotia.sscore.type.Optional

/** Loads the advertising ID; [adId] holds it after [getAdInfo] has completed, when there is one. */
interface SSCoreAdIdProvidable {
    fun getAdInfo(completion: (Exception?) -> Unit)

    fun adId(): Optional<SSCoreAdId>
}
