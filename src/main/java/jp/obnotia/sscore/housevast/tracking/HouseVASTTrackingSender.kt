package jp.obnotia.sscore.housevast.tracking

/** Sends tracking beacons. */
fun interface HouseVASTTrackingSender {
    fun send(urls: List<String>)
}
