package jp.obnotia.sscore.adrequest

/** The user's location, in degrees, when the host app passes it on. */
class SSCoreLocation(val latitude: Double, val longitude: Double) {
    override fun toString() = "$latitude,$longitude"
}
