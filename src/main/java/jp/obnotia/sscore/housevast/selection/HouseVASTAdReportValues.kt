package jp.obnotia.sscore.housevast.selection

/** The values an ad report sends about the ad. */
data class HouseVASTAdReportValues(
    val crid: String?,
    val adnwid: String?,
    val dspid: String?,
    val seat: String?,
    val sdkVersion: String,
    val vastXML: String? = null,
)
