package jp.obnotia.sscore.adrequest

/** The kind of ad requested; each has its own path on the ad server. */
enum class AdFormat(val path: String) {
    REWARD("/v1/rewarded"),
    NON_REWARD("/v1/ad"),
}
