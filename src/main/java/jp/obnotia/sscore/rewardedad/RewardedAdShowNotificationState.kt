package jp.obnotia.sscore.rewardedad

/** The events one show has reported: each at most once, and none after it closed or failed. */
data class RewardedAdShowNotificationState(private val notified: Set<Event> = emptySet()) {
    enum class Event { OPEN, COMPLETE, CLOSE, FAILURE }

    /** The state with the event reported, or null when it must not be reported. */
    fun markedNotified(event: Event): RewardedAdShowNotificationState? =
        if (event in notified || Event.CLOSE in notified || Event.FAILURE in notified) null
        else RewardedAdShowNotificationState(notified + event)
}
