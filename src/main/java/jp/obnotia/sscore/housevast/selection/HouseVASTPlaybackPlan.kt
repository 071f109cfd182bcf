package jp.obnotia.sscore.housevast.selection

import jp.obnotia.sscore.housevast.HouseVASTDurationOffset

/** What the playback reducer needs of a render plan. */
data class HouseVASTPlaybackPlan(
    val progressTrackings: List<HouseVASTProgressTracking>,
    val skipOffset: HouseVASTDurationOffset?,
    val hasMeasurement: Boolean,
    val clickThroughURL: String?,
    val optOutURL: String?,
    val landingURL: String?,
    val hasPmp: Boolean,
    val autoInstallInitially: Boolean,
)
