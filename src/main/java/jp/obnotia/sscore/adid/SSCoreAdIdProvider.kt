/*
 * Asks the loader for the ID and keeps it in a volatile field, so adId() on any thread sees the
 * latest finished load, and no ID before one or after a failure.
 */
package jp.obnotia.sscore.adid

import jp.obnotia.sscore.type.Optional

/** The advertising ID that [SSCoreAdInfoLoader] reads. */
class SSCoreAdIdProvider(private val loader: SSCoreAdInfoLoader) : SSCoreAdIdProvidable {
    @Volatile
    private var adId: SSCoreAdId? = null

    override fun getAdInfo(completion: (Exception?) -> Unit) {
        loader.load { info, error ->
            adId = info?.id?.let(::SSCoreAdId)
            completion(error)
        }
    }

    override fun adId(): Optional<SSCoreAdId> = Optional.of(adId)
}
