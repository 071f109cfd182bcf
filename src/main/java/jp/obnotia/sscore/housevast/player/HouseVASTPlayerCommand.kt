package jp.obnotia.sscore.housevast.player

/**
 * Commands that drive the player from the platform boundary.
 */
internal sealed interface HouseVASTPlayerCommand {
    /** Open the opt-out URL. */
    data class OpenOptOut(val url: String) : HouseVASTPlayerCommand

    /**
     * Open a ClickThrough URL. [interceptable] marks the open as
     * interceptable; [closeAfterOpen] closes the player once the URL
     * has been opened.
     */
    data class OpenClickThrough(
        val url: String,
        val interceptable: Boolean,
        val closeAfterOpen: Boolean
    ) : HouseVASTPlayerCommand

    /** Send the click-through request to [url]. */
    data class SendClickThroughRequest(val url: String) : HouseVASTPlayerCommand

    /** Toggle auto-install. */
    data class SwitchAutoInstall(val enabled: Boolean) : HouseVASTPlayerCommand

    /** Resume the video. */
    object ResumePlayback : HouseVASTPlayerCommand

    /** Close the player. */
    object Close : HouseVASTPlayerCommand
}
