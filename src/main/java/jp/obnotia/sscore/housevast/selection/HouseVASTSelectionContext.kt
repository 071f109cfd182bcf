/*
 * Groups the inputs that selection shares: media support, landing URL, network name base, opt-out
 * fallback URL, report values and format spec.
 */
package jp.obnotia.sscore.housevast.selection

import jp.obnotia.sscore.housevast.HouseVASTFormatSpec

internal data class HouseVASTSelectionContext(
    val support: HouseVASTMediaSupport,
    val actualLandingURL: String?,
    val adNetworkNameBase: String,
    val optOutFallbackURL: String,
    val adReport: HouseVASTAdReportValues,
    val spec: HouseVASTFormatSpec,
)
