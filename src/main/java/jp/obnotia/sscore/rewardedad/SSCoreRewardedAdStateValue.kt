package jp.obnotia.sscore.rewardedad

/** The steps of a rewarded ad's life, in order. */
enum class SSCoreRewardedAdStateValue { LOADING, LOADED, BEGIN_PLAYBACK, SHOWING, FINISHED }
