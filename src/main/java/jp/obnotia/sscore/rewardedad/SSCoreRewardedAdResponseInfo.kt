package jp.obnotia.sscore.rewardedad

/** What a load got: the request's sequence id, the network that serves the ad, and each mediation of the waterfall. */
data class SSCoreRewardedAdResponseInfo(
    val seqID: String? = null,
    val adNetworkName: String? = null,
    val mediationResponseInfos: List<SSCoreRewardedAdMediationResponseInfo> = emptyList(),
)
