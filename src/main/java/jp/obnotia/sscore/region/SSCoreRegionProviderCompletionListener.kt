/*
 * A single-method callback that takes an SSCoreRegionInfo.
 */
package jp.obnotia.sscore.region

fun interface SSCoreRegionProviderCompletionListener {
    fun onComplete(regionInfo: SSCoreRegionInfo)
}
