/*
 * Moves playback forward through HouseVASTPlaybackPhase and fires progress offsets, returning the
 * updated context and its effects as a Step. advance walks every phase between the current and
 * target ones, so phases that were skipped still emit their events once. reachedProgress checks
 * firedProgressIndices so that each progress tracking fires at most once.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementEvent
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingEventType
import jp.obnotia.sscore.housevast.selection.HouseVASTPlaybackPlan
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackTransitions.Step
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackTransitions.measure
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackTransitions.track

/** 再生フェーズを順に進める遷移。通過した各フェーズのイベントを 1 回ずつ発火する。 */
internal object HouseVASTPhaseTransitions {

    fun advance(context: HouseVASTPlaybackContext, phase: HouseVASTPlaybackPhase): Step {
        var current = context.phase
        val effects = mutableListOf<HouseVASTEffect>()
        // Enums compare by ordinal, so a target at or behind the current phase skips the loop and
        // returns the same phase with no effects; phases never move backward.
        while (current < phase) {
            // Steps one ordinal at a time, relying on the enum's declaration order. Example: going
            // from NOT_STARTED to MIDPOINT emits STARTED's three tracks, then a track and a
            // measure each for FIRST_QUARTILE and MIDPOINT, seven effects in all.
            current = HouseVASTPlaybackPhase.values()[current.ordinal + 1]
            val phaseEffects = when (current) {
                HouseVASTPlaybackPhase.NOT_STARTED -> emptyList()
                HouseVASTPlaybackPhase.STARTED -> listOf(
                    track(HouseVASTTrackingEventType.IMPRESSION),
                    track(HouseVASTTrackingEventType.CREATIVE_VIEW),
                    track(HouseVASTTrackingEventType.START),
                )
                HouseVASTPlaybackPhase.FIRST_QUARTILE -> listOf(
                    track(HouseVASTTrackingEventType.FIRST_QUARTILE),
                    measure(SSCoreHouseVASTMeasurementEvent.FIRST_QUARTILE),
                )
                HouseVASTPlaybackPhase.MIDPOINT -> listOf(
                    track(HouseVASTTrackingEventType.MIDPOINT),
                    measure(SSCoreHouseVASTMeasurementEvent.MIDPOINT),
                )
                HouseVASTPlaybackPhase.THIRD_QUARTILE -> listOf(
                    track(HouseVASTTrackingEventType.THIRD_QUARTILE),
                    measure(SSCoreHouseVASTMeasurementEvent.THIRD_QUARTILE),
                )
                HouseVASTPlaybackPhase.COMPLETED -> listOf(
                    track(HouseVASTTrackingEventType.COMPLETE),
                    measure(SSCoreHouseVASTMeasurementEvent.COMPLETE),
                )
            }
            effects += phaseEffects
        }
        return Step(context.copy(phase = current), effects)
    }

    /** 再生位置に達した progress トラッキングを発火する。未発火のものだけをインデックス順に処理する。 */
    fun reachedProgress(
        context: HouseVASTPlaybackContext,
        progress: Double,
        duration: Double,
        plan: HouseVASTPlaybackPlan,
    ): Step {
        // Several indices can fire in one call when playback jumps. Example: with offsets
        // resolving to 5 s and 10 s and none fired, progress 12 gives indices 0 and 1 in that
        // order; a later call at 13 finds none and returns the context unchanged.
        val reached = plan.progressTrackings.indices
            .filter { it !in context.firedProgressIndices && progress >= plan.progressTrackings[it].offset.seconds(duration) }
        if (reached.isEmpty()) return Step(context)
        return Step(
            ctx = context.copy(firedProgressIndices = context.firedProgressIndices + reached),
            effects = reached.map { HouseVASTEffect.Track(HouseVASTTrackingEventType.PROGRESS, it) },
        )
    }
}
