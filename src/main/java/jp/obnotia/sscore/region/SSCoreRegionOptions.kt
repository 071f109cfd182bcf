/*
 * lifeTimeSec defaults to 3600 × 12 = 43,200 seconds, which is 12 hours.
 */
package jp.obnotia.sscore.region

data class SSCoreRegionOptions(
    val lifeTimeSec: Long = 3600L * 12L,
) {
    companion object;
}
