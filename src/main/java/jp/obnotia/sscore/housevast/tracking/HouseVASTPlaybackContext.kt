/*
 * Holds an immutable snapshot of one ad playback's tracking state: the phase, resume and buffering
 * flags, mute state, count of presented modals, fired progress indices, and click, reward and
 * close flags. Every field is a val, so a changed state needs a new instance, such as a copy of
 * INITIAL.
 */
package jp.obnotia.sscore.housevast.tracking

internal data class HouseVASTPlaybackContext(
    val phase: HouseVASTPlaybackPhase,
    val isResuming: Boolean,
    val isBuffering: Boolean,
    /** null = 未確定 */
    val muted: Boolean?,
    val presentedModalCount: Int,
    val firedProgressIndices: Set<Int>,
    val hasClicked: Boolean,
    val clickThroughRequestSent: Boolean,
    val rewardFixed: Boolean,
    val isClosed: Boolean,
) {
    companion object {
        /**
         * The starting state, with mute left unknown as null until a value is known, zero modals,
         * no fired indices and all flags false.
         */
        val INITIAL: HouseVASTPlaybackContext = HouseVASTPlaybackContext(
            phase = HouseVASTPlaybackPhase.NOT_STARTED,
            isResuming = false,
            isBuffering = false,
            muted = null,
            presentedModalCount = 0,
            firedProgressIndices = emptySet(),
            hasClicked = false,
            clickThroughRequestSent = false,
            rewardFixed = false,
            isClosed = false,
        )
    }
}
