/*
 * Reduces one playback event at a time: apply takes the current HouseVASTPlaybackContext, the
 * event, the plan and the format spec, and returns a Step holding the next context and the effects
 * to run, in order. Sub-transitions are chained with Step.then, so each one sees the context left
 * by the one before it and adds its effects after the earlier ones. Phase and progress changes go
 * to HouseVASTPhaseTransitions, and clicks go to HouseVASTClickTransitions. The flags isResuming,
 * isBuffering, phase, presentedModalCount and rewardFixed decide whether an event emits anything
 * at all.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.HouseVASTFormatSpec
import jp.obnotia.sscore.housevast.HouseVASTRewardTiming
import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementEvent
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingEventType
import jp.obnotia.sscore.housevast.player.HouseVASTModalKind
import jp.obnotia.sscore.housevast.player.HouseVASTPlayerCommand
import jp.obnotia.sscore.housevast.selection.HouseVASTPlaybackPlan

/**
 * A pure description of what to do for one event: the new state plus ordered effects.
 *
 * Effects are *not* executed here.
 */
internal object HouseVASTPlaybackTransitions {

    /**
     * ctx is the state after every listed effect has run, and effects are kept in the order they
     * must be executed.
     */
    data class Step(
        val ctx: HouseVASTPlaybackContext,
        val effects: List<HouseVASTEffect> = emptyList(),
    ) {
        /**
         * Runs the transition on this step's ctx, keeps the ctx it returns, and puts its effects
         * after this step's effects; for example, Step(c0, [A]).then { Step(c1, [B]) } gives
         * Step(c1, [A, B]).
         */
        fun then(transition: (HouseVASTPlaybackContext) -> Step): Step {
            val next = transition(ctx)
            return Step(next.ctx, effects + next.effects)
        }
    }

    /**
     * Event types not matched below reach else and return the context unchanged with no effects.
     */
    fun apply(
        context: HouseVASTPlaybackContext,
        event: HouseVASTPlaybackEvent,
        plan: HouseVASTPlaybackPlan,
        spec: HouseVASTFormatSpec,
    ): Step = when (event) {
        is HouseVASTPlaybackEvent.Prepared -> {
            // The loaded, start and open effects come first, and resume's effects follow; if the
            // context is already resuming, resume adds nothing.
            Step(
                context.copy(muted = event.muted),
                listOf(
                    HouseVASTEffect.MeasureLoaded,
                    HouseVASTEffect.MeasureStart(durationSec = event.durationSec, muted = event.muted),
                    HouseVASTEffect.Notify(HouseVASTNotification.Open),
                ),
            ).then { resume(it) }
        }

        is HouseVASTPlaybackEvent.Progress -> {
            // Progress is ignored while paused or once completed, so no buffering change, phase or
            // progress is reported in those states.
            if (!context.isResuming || context.phase >= HouseVASTPlaybackPhase.COMPLETED) {
                Step(context)
            } else {
                val currentSec = event.currentSec
                val durationSec = event.durationSec
                // Playback behind the buffered position means buffering is over; otherwise it is buffering
                // until the end is reached.
                val buffered = event.bufferedSec
                // With currentSec 3 and bufferedSec 5, buffering finishes; with 5 and 5 and a
                // duration of 10, buffering starts; at currentSec 10 of 10, nothing changes. A
                // null bufferedSec leaves the buffering flag as it is.
                val bufferStep = if (buffered != null) {
                    when {
                        currentSec < buffered -> setBuffering(context, false)
                        currentSec < durationSec -> setBuffering(context, true)
                        else -> Step(context)
                    }
                } else {
                    Step(context)
                }
                var step = bufferStep
                // STARTED is advanced through before the quartiles, so its effects come ahead of
                // theirs in the step.
                if (currentSec > 0.0) {
                    step = step.then { HouseVASTPhaseTransitions.advance(it, HouseVASTPlaybackPhase.STARTED) }
                }
                // The comparison is strict and the list is in ascending order; for example, with a
                // duration of 20 and currentSec 11, FIRST_QUARTILE (11 > 5) and then MIDPOINT (11
                // > 10) are advanced, but THIRD_QUARTILE (11 > 15) is not.
                for ((ratio, phase) in milestones) {
                    if (currentSec > durationSec * ratio) {
                        step = step.then { HouseVASTPhaseTransitions.advance(it, phase) }
                    }
                }
                // Progress is reported only after every phase advance for this event.
                step.then { HouseVASTPhaseTransitions.reachedProgress(it, currentSec, durationSec, plan) }
            }
        }

        is HouseVASTPlaybackEvent.Completed -> {
            val durationSec = event.durationSec
            // Unlike Progress, completion is not gated on isResuming, so a paused player can still
            // complete.
            if (context.phase >= HouseVASTPlaybackPhase.COMPLETED) {
                Step(context)
            } else {
                var step = Step(context)
                // Any open buffering is closed first, so BUFFER_FINISH is emitted before the final
                // progress and completion effects.
                if (step.ctx.isBuffering) {
                    step = Step(
                        step.ctx.copy(isBuffering = false),
                        listOf(measure(SSCoreHouseVASTMeasurementEvent.BUFFER_FINISH)),
                    )
                }
                // A zero duration skips the final progress report, but the phase still advances to
                // COMPLETED.
                if (durationSec > 0.0) {
                    step = step.then { HouseVASTPhaseTransitions.reachedProgress(it, durationSec, durationSec, plan) }
                }
                step = step.then { HouseVASTPhaseTransitions.advance(it, HouseVASTPlaybackPhase.COMPLETED) }
                // fixReward's rewardFixed flag keeps the Complete notification from being sent
                // more than once.
                if (spec.issuesCompletionReward &&
                    spec.rewardTiming == HouseVASTRewardTiming.ON_PLAYBACK_END
                ) {
                    step = step.then { fixReward(it) }
                }
                step
            }
        }

        is HouseVASTPlaybackEvent.Failed -> Step(context)

        // When skipping is not allowed, the event leaves the context unchanged and emits nothing.
        HouseVASTPlaybackEvent.Skipped ->
            if (spec.allowsSkip) Step(context, listOf(HouseVASTEffect.Measure(SSCoreHouseVASTMeasurementEvent.SKIPPED)))
            else Step(context)

        is HouseVASTPlaybackEvent.Mute -> {
            // The tracking effect comes before the measurement effect in both branches.
            val effects = if (event.muted) {
                listOf(track(HouseVASTTrackingEventType.MUTE), measure(SSCoreHouseVASTMeasurementEvent.VOLUME_OFF))
            } else {
                listOf(track(HouseVASTTrackingEventType.UNMUTE), measure(SSCoreHouseVASTMeasurementEvent.VOLUME_ON))
            }
            Step(context.copy(muted = event.muted), effects)
        }

        // Going to the background is handled exactly like a pause.
        HouseVASTPlaybackEvent.Pause,
        HouseVASTPlaybackEvent.EnteredBackground,
        -> pause(context)

        HouseVASTPlaybackEvent.Resume -> resume(context)

        // While any modal is presented, becoming active does not resume playback; the last
        // ModalDismissed does that instead.
        HouseVASTPlaybackEvent.BecameActive ->
            if (context.presentedModalCount == 0) resume(context) else Step(context)

        HouseVASTPlaybackEvent.EndCardShown -> Step(context)

        is HouseVASTPlaybackEvent.Buffering -> setBuffering(context, event.started)

        is HouseVASTPlaybackEvent.Click -> HouseVASTClickTransitions.click(context, event.kind, plan)

        is HouseVASTPlaybackEvent.ModalPresented -> {
            // The count goes up for every kind, so a click-through modal also blocks the
            // BecameActive resume until it is dismissed, even though it does not pause.
            val next = context.copy(presentedModalCount = context.presentedModalCount + 1)
            when (event.kind) {
                HouseVASTModalKind.OPT_OUT, HouseVASTModalKind.AD_REPORT -> pause(next)
                HouseVASTModalKind.CLICK_THROUGH -> Step(next)
            }
        }

        is HouseVASTPlaybackEvent.ModalDismissed -> {
            // A dismissal with no modal counted is ignored, so the count never drops below zero.
            if (context.presentedModalCount <= 0) {
                Step(context)
            } else {
                val next = context.copy(presentedModalCount = context.presentedModalCount - 1)
                // Only the dismissal that brings the count to zero resumes; going from 2 to 1 just
                // stores the new count.
                if (next.presentedModalCount > 0) Step(next) else resume(next)
            }
        }

        // The effects come in this order: BUFFER_FINISH if buffering, MeasureFinish, the reward's
        // Complete when due, and then Close.
        HouseVASTPlaybackEvent.Closed -> {
            var step = Step(context)
            if (step.ctx.isBuffering) {
                step = Step(
                    step.ctx.copy(isBuffering = false),
                    listOf(measure(SSCoreHouseVASTMeasurementEvent.BUFFER_FINISH)),
                )
            }
            // isClosed is set here, after any open buffering has been finished.
            step = step.then { Step(it.copy(isClosed = true), listOf(HouseVASTEffect.MeasureFinish)) }
            // The phase is read from the incoming context, so the reward on close is issued only
            // if playback had already reached COMPLETED.
            if (spec.issuesCompletionReward &&
                spec.rewardTiming == HouseVASTRewardTiming.ON_CLOSE &&
                context.phase == HouseVASTPlaybackPhase.COMPLETED
            ) {
                step = step.then { fixReward(it) }
            }
            // hasClicked is read from the chained context, after every earlier step in this event
            // has run.
            step.then { Step(it, listOf(HouseVASTEffect.Notify(HouseVASTNotification.Close(it.hasClicked)))) }
        }

        else -> Step(context)
    }

    // --- Sub-transitions -----------------------------------------------------------------------

    private val milestones = listOf(
        0.25 to HouseVASTPlaybackPhase.FIRST_QUARTILE,
        0.5 to HouseVASTPlaybackPhase.MIDPOINT,
        0.75 to HouseVASTPlaybackPhase.THIRD_QUARTILE,
    )

    /**
     * Idempotent: once rewardFixed is true, later calls return the context unchanged with no
     * effects.
     */
    private fun fixReward(context: HouseVASTPlaybackContext): Step =
        if (context.rewardFixed) Step(context)
        else Step(
            context.copy(rewardFixed = true),
            listOf(HouseVASTEffect.Notify(HouseVASTNotification.Complete)),
        )

    /**
     * The resume tracking, the resume measurement and the ResumePlayback command are emitted only
     * on a change from paused to resuming before completion.
     */
    private fun resume(context: HouseVASTPlaybackContext): Step =
        if (context.isResuming || context.phase >= HouseVASTPlaybackPhase.COMPLETED) {
            Step(context)
        } else {
            Step(
                context.copy(isResuming = true),
                listOf(
                    track(HouseVASTTrackingEventType.RESUME),
                    measure(SSCoreHouseVASTMeasurementEvent.RESUME),
                    command(HouseVASTPlayerCommand.ResumePlayback),
                ),
            )
        }

    /**
     * Unlike resume, pause emits no player command, only the tracking and measurement effects.
     */
    fun pause(context: HouseVASTPlaybackContext): Step =
        if (!context.isResuming || context.phase >= HouseVASTPlaybackPhase.COMPLETED) {
            Step(context)
        } else {
            Step(
                context.copy(isResuming = false),
                listOf(
                    track(HouseVASTTrackingEventType.PAUSE),
                    measure(SSCoreHouseVASTMeasurementEvent.PAUSE),
                ),
            )
        }

    /**
     * Buffering may start only while resuming and before completion, but it may finish at any
     * time; asking for the current state again is a no-op, so each start and each finish is
     * measured once.
     */
    private fun setBuffering(context: HouseVASTPlaybackContext, isBuffering: Boolean): Step {
        if (isBuffering && (!context.isResuming || context.phase >= HouseVASTPlaybackPhase.COMPLETED)) {
            return Step(context)
        }
        if (context.isBuffering == isBuffering) return Step(context)
        val next = if (isBuffering) {
            measure(SSCoreHouseVASTMeasurementEvent.BUFFER_START)
        } else {
            measure(SSCoreHouseVASTMeasurementEvent.BUFFER_FINISH)
        }
        return Step(context.copy(isBuffering = isBuffering), listOf(next))
    }

    /**
     * track, measure and command each wrap their argument in the matching HouseVASTEffect case,
     * with nothing else added.
     */
    fun track(type: HouseVASTTrackingEventType): HouseVASTEffect = HouseVASTEffect.Track(type)

    fun measure(event: SSCoreHouseVASTMeasurementEvent): HouseVASTEffect = HouseVASTEffect.Measure(event)

    fun command(command: HouseVASTPlayerCommand): HouseVASTEffect = HouseVASTEffect.Command(command)
}
