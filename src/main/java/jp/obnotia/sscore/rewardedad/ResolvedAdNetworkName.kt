package jp.obnotia.sscore.rewardedad

import jp.obnotia.sscore.logger.SSCoreLogger

/** The network name that the mediation resolved, or null when it resolved none or failed to tell (logged). */
fun SSCoreRewardedAdMediation.resolvedAdNetworkNameOrNull(logger: SSCoreLogger?): String? =
    try {
        resolvedAdNetworkName
    } catch (e: RuntimeException) {
        logger?.error("Failed to get the resolved ad network name of $adapterClassName", e)
        null
    }
