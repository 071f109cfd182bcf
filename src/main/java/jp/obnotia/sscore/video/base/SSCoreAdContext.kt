package jp.obnotia.sscore.video.base

/** What the player shows of the ad: its PMP button, its install button, its click-through and link text. */
class SSCoreAdContext(
    val pmpConfig: PMPConfig?,
    val installButtonConfig: InstallButtonConfig?,
    val clickThroughUrl: String?,
    val linkText: String?,
) {
    class PMPConfig(val ctaButtonText: String, val ctaButtonTextExtra: String, val hSize: Int, val enableOnPlaying: Boolean)

    class InstallButtonConfig(
        val landingPageUrl: String,
        val defaultButtonText: String,
        val defaultButtonTextExtra: String,
        val autoInstallInitially: Boolean,
    )
}
