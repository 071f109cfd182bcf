/*
 * Turns user clicks during house VAST playback into a new playback context plus a list of effects,
 * without performing any I/O itself. click picks, for each kind, which URL to open and which
 * interceptable and closeAfterOpen flags to use. Most kinds go through clicked, which measures
 * every click-through but tracks CLICK only once per context through hasClicked.
 * requestClickThrough likewise guards the click-through request with clickThroughRequestSent.
 * Callers must feed each returned context into the next call, because those two flags are the only
 * record of what was already sent.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementEvent
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingEventType
import jp.obnotia.sscore.housevast.player.HouseVASTClickKind
import jp.obnotia.sscore.housevast.player.HouseVASTPlayerCommand
import jp.obnotia.sscore.housevast.selection.HouseVASTPlaybackPlan
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackTransitions.Step
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackTransitions.command
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackTransitions.measure
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackTransitions.track

/**
 * クリック系の遷移。動画・リンクテキスト・PMP・インストールボタン・終了カード・iマークのクリックとクリックスルー request。
 */
internal object HouseVASTClickTransitions {

    /** クリックスルー request は 1 再生で 1 回だけ送る。 */
    fun requestClickThrough(context: HouseVASTPlaybackContext, plan: HouseVASTPlaybackPlan): Step {
        val rawURL = plan.clickThroughURL ?: return Step(context)
        // A URL that resolve rejects is dropped silently, and the sent flag is left unset.
        val url = HouseVASTTrackingState.resolve(rawURL) ?: return Step(context)
        if (context.clickThroughRequestSent) return Step(context)
        return Step(
            ctx = context.copy(clickThroughRequestSent = true),
            effects = listOf(command(HouseVASTPlayerCommand.SendClickThroughRequest(url))),
        )
    }

    /** クリック 1 件ぶんの遷移。必要な URL が無ければ何も効果を出さない。 */
    fun click(context: HouseVASTPlaybackContext, kind: HouseVASTClickKind, plan: HouseVASTPlaybackPlan): Step {
        return when (kind) {
            HouseVASTClickKind.VIDEO -> openClickThrough(context, plan, interceptable = true, closeAfterOpen = true)
            // Link text closes the player after opening only once playback has reached COMPLETED;
            // before that the player stays open.
            HouseVASTClickKind.LINK_TEXT -> openClickThrough(
                context, plan,
                interceptable = true, closeAfterOpen = context.phase == HouseVASTPlaybackPhase.COMPLETED,
            )
            HouseVASTClickKind.PMP -> openClickThrough(context, plan, interceptable = false, closeAfterOpen = true)
            HouseVASTClickKind.INSTALL -> {
                // INSTALL opens the landing URL rather than the click-through URL, not
                // interceptable and closing afterwards; without a landing URL nothing is emitted,
                // not even the click-through request.
                val landingURL = plan.landingURL ?: return Step(context)
                val open = command(HouseVASTPlayerCommand.OpenClickThrough(landingURL, false, true))
                requestClickThrough(context, plan).then { clicked(it) }
                    .then { Step(it, listOf(open)) }
            }
            HouseVASTClickKind.END_CARD_WEBVIEW -> {
                // The end card records the click and sends the request but opens nothing itself.
                if (plan.clickThroughURL == null) return Step(context)
                requestClickThrough(context, plan).then { clicked(it) }
            }
            // Icon clicks leave the context untouched, so they are tracked and measured on every
            // tap.
            HouseVASTClickKind.IMARK -> Step(
                context,
                listOf(
                    track(HouseVASTTrackingEventType.ICON_CLICK),
                    measure(SSCoreHouseVASTMeasurementEvent.ICON_CLICK_THROUGH),
                ),
            )
        }
    }

    /**
     * CLICK_THROUGH の測定と初回だけの CLICK 送信。CLICK は 1 再生で 1 回だけ送る。
     */
    private fun clicked(context: HouseVASTPlaybackContext): Step {
        val measureEffect = measure(SSCoreHouseVASTMeasurementEvent.CLICK_THROUGH)
        // Example: the first click gives Track CLICK then Measure CLICK_THROUGH; any later click
        // in the same context gives only the Measure.
        if (context.hasClicked) return Step(context, listOf(measureEffect))
        return Step(
            context.copy(hasClicked = true),
            listOf(track(HouseVASTTrackingEventType.CLICK), measureEffect),
        )
    }

    /** クリックスルー URL をオープンする。URL が無ければ何も起きない。 */
    fun openClickThrough(
        context: HouseVASTPlaybackContext,
        plan: HouseVASTPlaybackPlan,
        interceptable: Boolean,
        closeAfterOpen: Boolean,
    ): Step {
        val rawURL = plan.clickThroughURL ?: return Step(context)
        // Opens the raw URL without passing it through resolve, and sends no click-through
        // request.
        val open = command(HouseVASTPlayerCommand.OpenClickThrough(rawURL, interceptable, closeAfterOpen))
        return clicked(context).then { Step(it, listOf(open)) }
    }
}
