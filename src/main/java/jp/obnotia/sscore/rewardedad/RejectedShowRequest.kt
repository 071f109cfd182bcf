/*
 * Records a rejected show request with its state, accepted count and progress flag.
 */
package jp.obnotia.sscore.rewardedad

data class RejectedShowRequest(
    val stateString: String,
    val acceptedShowRequestCount: Int,
    val wasShowInProgress: Boolean
)
