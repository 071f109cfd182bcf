/*
 * Bundles the rewarded-ad mediation timeout and expiration time. Each defaults to newDefault(),
 * and Java callers get overloads for omitted arguments.
 */
package jp.obnotia.sscore.rewardedad

data class SSCoreRewardedAdMediationOptions @JvmOverloads constructor(
    val mediationTimeout: SSCoreRewardedAdMediationTimeout = SSCoreRewardedAdMediationTimeout.newDefault(),
    val expirationTime: SSCoreRewardedAdExpirationTime = SSCoreRewardedAdExpirationTime.newDefault()
) {
    /**
     * Each field's own toString is inserted unquoted, so the output is JSON only if those are.
     */
    override fun toString(): String {
        return """
            {
              "mediationTimeout": $mediationTimeout,
              "expirationTime": $expirationTime
            }
            """.trimIndent()
    }
}
