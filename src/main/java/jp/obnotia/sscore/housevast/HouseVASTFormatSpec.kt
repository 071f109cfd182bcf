/*
 * Holds skip, completion-reward and reward-timing settings for one format.
 */
package jp.obnotia.sscore.housevast

data class HouseVASTFormatSpec(
    val allowsSkip: Boolean,
    val issuesCompletionReward: Boolean,
    val rewardTiming: HouseVASTRewardTiming
)
