package jp.obnotia.sscore.rewardedad

import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdStateValue.BEGIN_PLAYBACK
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdStateValue.FINISHED
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdStateValue.LOADED
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdStateValue.LOADING
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdStateValue.SHOWING

/**
 * A rewarded ad's state: its step (none before the first load) and, while it shows, whether the
 * ad completed and closed. Each change is a new state; a change the step does not allow throws.
 */
data class SSCoreRewardedAdState private constructor(
    val value: SSCoreRewardedAdStateValue?,
    val isCompleted: Boolean = false,
    val isClosed: Boolean = false,
) {
    class NotChangedException(message: String) : Exception(message)

    val isLoaded get() = value == LOADED
    val isBeginPlayback get() = value == BEGIN_PLAYBACK
    val isShowing get() = value == SHOWING

    /** A load starts from nothing or a finished ad; an ad loads, shows and finishes; any step may finish. */
    @Throws(NotChangedException::class)
    fun changed(next: SSCoreRewardedAdStateValue): SSCoreRewardedAdState {
        val allowed = when (next) {
            LOADING -> value == null || value == FINISHED
            LOADED -> value == LOADING
            BEGIN_PLAYBACK -> value == LOADED
            SHOWING -> value == BEGIN_PLAYBACK
            FINISHED -> value != FINISHED
        }
        if (!allowed) throw NotChangedException("$this cannot change to $next")
        return SSCoreRewardedAdState(next)
    }

    @Throws(NotChangedException::class)
    fun compareAndSetOnComplete(): SSCoreRewardedAdState {
        if (!isShowing || isCompleted) throw NotChangedException("$this cannot complete")
        return copy(isCompleted = true)
    }

    @Throws(NotChangedException::class)
    fun compareAndSetOnClose(): SSCoreRewardedAdState {
        if (!isShowing || isClosed) throw NotChangedException("$this cannot close")
        return copy(isClosed = true)
    }

    override fun toString() = (value?.name ?: "IDLE") + (if (isCompleted) " completed" else "") + (if (isClosed) " closed" else "")

    companion object {
        @JvmStatic
        fun idle() = SSCoreRewardedAdState(null)
    }
}
