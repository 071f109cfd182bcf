package jp.obnotia.sscore.housevast.selection

/** The PMP call-to-action button: its texts, its size (1..5) and whether it shows during playback. */
data class HouseVASTPMPPlan(
    val ctaButtonText: String,
    val ctaButtonTextExtra: String?,
    val hSize: Int,
    val enableButtonOnPlaying: Boolean,
)
