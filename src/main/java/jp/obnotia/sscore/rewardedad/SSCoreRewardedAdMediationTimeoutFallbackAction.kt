package jp.obnotia.sscore.rewardedad

/** Where a waterfall goes when a mediation times out. */
enum class SSCoreRewardedAdMediationTimeoutFallbackAction { ADVANCE_TO_NEXT_AD_NETWORK, ADVANCE_TO_NEXT_VAST }
