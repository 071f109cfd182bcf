/*
 * Defines the closed set of player inputs that playback tracking consumes. Because the interface
 * is sealed, a when over it can be checked for exhaustiveness. Events that carry data are data
 * classes, equal when their fields are equal, while events with no payload are singleton objects.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.player.HouseVASTClickKind
import jp.obnotia.sscore.housevast.player.HouseVASTModalKind

internal sealed interface HouseVASTPlaybackEvent {
    data class Prepared(
        val durationSec: Double,
        val muted: Boolean,
    ) : HouseVASTPlaybackEvent

    data class Buffering(
        val started: Boolean,
    ) : HouseVASTPlaybackEvent

    /**
     * All times are in seconds; bufferedSec defaults to null, so a sender may leave out the
     * buffered amount.
     */
    data class Progress(
        val currentSec: Double,
        val durationSec: Double,
        val bufferedSec: Double? = null,
    ) : HouseVASTPlaybackEvent

    data class Completed(
        val durationSec: Double,
    ) : HouseVASTPlaybackEvent

    object Skipped : HouseVASTPlaybackEvent

    object Pause : HouseVASTPlaybackEvent

    object Resume : HouseVASTPlaybackEvent

    object EnteredBackground : HouseVASTPlaybackEvent

    object BecameActive : HouseVASTPlaybackEvent

    data class Mute(
        val muted: Boolean,
    ) : HouseVASTPlaybackEvent

    data class Click(
        val kind: HouseVASTClickKind,
    ) : HouseVASTPlaybackEvent

    data class ModalPresented(
        val kind: HouseVASTModalKind,
    ) : HouseVASTPlaybackEvent

    data class ModalDismissed(
        val kind: HouseVASTModalKind,
    ) : HouseVASTPlaybackEvent

    object Closed : HouseVASTPlaybackEvent

    /**
     * The error is carried as a HouseVASTError value rather than as a thrown exception.
     */
    data class Failed(
        val error: HouseVASTError,
    ) : HouseVASTPlaybackEvent

    object EndCardShown : HouseVASTPlaybackEvent
}
