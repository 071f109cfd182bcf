package jp.obnotia.sscore.adid

/** The device's advertising ID. */
class SSCoreAdId(val value: String) {
    override fun toString() = value
}
