/*
 * Gathers the values for rendering one house VAST ad into a single immutable data class, so equals
 * and copy cover every field together.
 */
package jp.obnotia.sscore.housevast.selection

import jp.obnotia.sscore.housevast.HouseVASTDurationOffset
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregatedAd
import jp.obnotia.sscore.vast.model.Icon
import jp.obnotia.sscore.vast.model.MediaFile
import jp.obnotia.sscore.vast.model.VerificationExtension

/**
 * Only the skip offset, end card, landing, click, link and privacy text, PMP and icon fields are
 * nullable; privacy URL, report values, network name, playback and verifications are always
 * present.
 */
internal data class HouseVASTRenderPlan(
    val aggregate: HouseVASTAggregatedAd,
    val mediaFile: MediaFile,
    val durationSeconds: Double,
    val skipOffset: HouseVASTDurationOffset?,
    val allowsSkip: Boolean,
    val endCardImage: HouseVASTEndCardSource.Image?,
    val endCardWebViewURL: String?,
    val landingURL: String?,
    val isPlayStoreLandingURL: Boolean,
    val clickThroughURL: String?,
    val linkText: String?,
    val privacyText: String?,
    val pmp: HouseVASTPMPPlan?,
    val icon: Icon?,
    val iconClickTrackings: List<String>,
    val privacyURL: String,
    val adReport: HouseVASTAdReportValues,
    val adNetworkName: String,
    val playback: HouseVASTPlaybackPlan,
    val verifications: List<VerificationExtension>,
)
