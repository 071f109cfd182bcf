package jp.obnotia.sscore.rewardedad

/** Why a rewarded ad failed to load or show; the code is what the error prints. */
enum class SSCoreRewardedAdErrorCode(val code: Int) {
    INVALID_STATE(1),
    REQUEST_TIMEOUT(2),
    MEDIATION_TIMEOUT(3),
    NO_AD_STOCK(4),
    NO_AD_NETWORK(5),
    LOAD_FAILED(6),
    AD_NETWORK_ERROR(7),
    MEDIATION_INITIALIZATION_FAILED(8),
    NO_NETWORK(9),
    INVALID_RESPONSE(10),
}
