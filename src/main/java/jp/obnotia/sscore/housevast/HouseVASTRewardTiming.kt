package jp.obnotia.sscore.housevast

/** When a completion reward is fixed: at the end of playback, or when the ad is closed. */
enum class HouseVASTRewardTiming { ON_PLAYBACK_END, ON_CLOSE }
