package jp.obnotia.sscore.rewardedad

/** One mediation of a waterfall: its network, adapter and ad, and when its load started and ended. */
class SSCoreRewardedAdMediationResponseInfo(
    adNetworkName: String,
    val adapterClassName: String?,
    val adId: String?,
    val crid: String?,
    val dspid: String?,
    val adnwid: String?,
    val seat: String?,
) {
    var adNetworkName = adNetworkName
        private set
    var loadStartTime: Long? = null
        private set
    var loadEndTime: Long? = null
        private set

    fun updateAdNetworkName(name: String) {
        adNetworkName = name
    }

    fun recordLoadStartTime() {
        loadStartTime = System.currentTimeMillis()
    }

    fun recordLoadEndTime() {
        loadEndTime = System.currentTimeMillis()
    }
}
