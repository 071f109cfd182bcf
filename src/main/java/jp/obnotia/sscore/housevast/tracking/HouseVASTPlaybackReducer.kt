/*
 * Adapts HouseVASTPlaybackTransitions.apply to return the new context and its effects as a Pair,
 * which callers can destructure.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.HouseVASTFormatSpec
import jp.obnotia.sscore.housevast.selection.HouseVASTPlaybackPlan

/** The playback reducer in the pipeline's shape: [HouseVASTPlaybackTransitions.apply] as a pair. */
internal object HouseVASTPlaybackReducer {
    /**
     * All logic is in HouseVASTPlaybackTransitions.apply. This object holds no state of its own.
     */
    fun transition(
        context: HouseVASTPlaybackContext,
        event: HouseVASTPlaybackEvent,
        plan: HouseVASTPlaybackPlan,
        spec: HouseVASTFormatSpec,
    ): Pair<HouseVASTPlaybackContext, List<HouseVASTEffect>> =
        HouseVASTPlaybackTransitions.apply(context, event, plan, spec).let { it.ctx to it.effects }
}
