/*
 * Lists every event a HouseVAST player can report: data-free events are singleton objects and the
 * rest are data classes holding their values, so a receiver can branch over all cases in one
 * place.
 */
package jp.obnotia.sscore.housevast.player

import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.selection.HouseVASTEndCardSource

/**
 * Because the interface is sealed, a `when` over it needs no else branch, and adding a case breaks
 * exhaustive `when`s until they handle it.
 */
public sealed interface HouseVASTPlayerEvent {
    public data class Prepared(val durationSec: Double, val muted: Boolean) : HouseVASTPlayerEvent
    public data class Progress(val currentSec: Double, val durationSec: Double) : HouseVASTPlayerEvent
    public data class EndPlayback(val durationSec: Double) : HouseVASTPlayerEvent
    /**
     * These are objects, so each has exactly one instance.
     */
    public object Pause : HouseVASTPlayerEvent
    public object Resume : HouseVASTPlayerEvent
    public object Skipped : HouseVASTPlayerEvent
    public object Close : HouseVASTPlayerEvent
    public data class Mute(val muted: Boolean) : HouseVASTPlayerEvent
    public data class Buffering(val started: Boolean) : HouseVASTPlayerEvent
    public data class Click(val kind: HouseVASTClickKind) : HouseVASTPlayerEvent
    public data class ShowEndCard(val source: HouseVASTEndCardSource) : HouseVASTPlayerEvent
    public data class Fail(val error: HouseVASTError) : HouseVASTPlayerEvent
    /**
     * Presented and dismissed events carry the same kind type, so a receiver can pair them.
     */
    public data class ModalPresented(val kind: HouseVASTModalKind) : HouseVASTPlayerEvent
    public data class ModalDismissed(val kind: HouseVASTModalKind) : HouseVASTPlayerEvent
}
