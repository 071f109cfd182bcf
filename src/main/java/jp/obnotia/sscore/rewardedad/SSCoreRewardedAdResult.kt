package jp.obnotia.sscore.rewardedad

/**
 * One entry of the ad server's "results": the ad (its ids, parameters and VAST) and, in its
 * creative parameters, the mediation that serves it.
 */
class SSCoreRewardedAdResult(
    val seqID: String?,
    val crid: String?,
    val dspid: String?,
    val adnwid: String?,
    val seat: String?,
    val adParams: Map<String, Any?>?,
    val vastXML: String?,
    val creativeParams: SSCoreRewardedAdCreativeParams?,
) {
    /** The adapter class that the creative parameters' mediation names (its param's className). */
    val mediationClassName: String? get() = creativeParams?.mediation?.mediationClassName

    companion object {
        /** Reads seqid, crid, dspid, adnwid, seat, ad_params, vast and creative_params. */
        @JvmStatic
        fun fromDictionary(map: Map<String, Any?>): SSCoreRewardedAdResult {
            val maps = SSCoreRewardedAdCreativeParams.Companion
            return SSCoreRewardedAdResult(
                map["seqid"]?.toString(),
                map["crid"] as? String,
                map["dspid"] as? String,
                map["adnwid"] as? String,
                map["seat"] as? String,
                maps.mapField(map["ad_params"]),
                map["vast"] as? String,
                maps.mapField(map["creative_params"])?.let(::SSCoreRewardedAdCreativeParams),
            )
        }
    }
}
