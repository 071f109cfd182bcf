/*
 * Starts an asynchronous region lookup with an optional completion listener.
 */
package jp.obnotia.sscore.region

interface SSCoreRegionGettable {
    fun getRegionAsync(listener: SSCoreRegionProviderCompletionListener? = null)
}
