/*
 * Resolves the device's region off the caller's thread and reports it through an optional
 * listener. A live cached SSCoreRegionInfo under a fixed key is used first. Otherwise the provider
 * chain is queried, following nextProvider while the answer is unknown, and the final answer is
 * cached for options.lifeTimeSec seconds. createInstance builds a two-provider chain in which both
 * providers share one HTTP aggregation.
 */
package jp.obnotia.sscore.region

import jp.obnotia.sscore.cache.SSCoreCache
import jp.obnotia.sscore.cache.SSCoreCacheIO
import jp.obnotia.sscore.cache.SSCoreCacheItem
import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpAggregation
import jp.obnotia.sscore.logger.SSCoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class SSCoreRegionService(
    private val provider: RegionProvidable,
    private val cacheIO: SSCoreCacheIO = SSCoreCache.IN_MEMORY,
    val options: SSCoreRegionOptions = SSCoreRegionOptions(),
    private val scope: CoroutineContext = Dispatchers.IO
) : SSCoreRegionGettable {

    companion object {

        @JvmStatic
        fun createInstance(): SSCoreRegionGettable {
            val aggregation = SSCoreHttpAggregation(
                httpClient = SSCoreHttp.newClient()
            )

            val locationFromIpProvider = RegionProvider(
                config = RegionProviderConfig(
                    apiName = "locationFromIP",
                    url = "https://region-lookup.example/locationFromIP"
                ), aggregation = aggregation
            ).also {
                // The second provider is reached only when the first one's response is unknown.
                it.nextProvider = RegionProvider(
                    config = RegionProviderConfig(
                        apiName = "geoip",
                        url = "https://geoip.example/aux/geoip"
                    ), aggregation = aggregation
                )
            }

            return SSCoreRegionService(locationFromIpProvider)
        }
    }

    override fun getRegionAsync(listener: SSCoreRegionProviderCompletionListener?) {
        // Each call launches its own coroutine, so this method returns at once and the listener
        // runs later on the scope context.
        CoroutineScope(scope).launch {
            val cachedRegionInfo = try {
                // An exception, an expired item or data that is not an SSCoreRegionInfo all give
                // null, which leads to a provider fetch.
                cacheIO.cache("jp.obnotia.sscore.region.SSCoreRegionService.SSCoreRegion").maybe()
                    ?.takeIf { it.isAlive() }?.data()?.maybe() as? SSCoreRegionInfo
            } catch (e: Throwable) {
                SSCoreLogger.DEFAULT.debug("Failed to read region cache: $e")
                null
            }

            if (cachedRegionInfo != null) {
                SSCoreLogger.DEFAULT.debug("getRegion uses cache: countryCode: ${cachedRegionInfo.countryCode}, region: ${cachedRegionInfo.region}")
                listener?.onComplete(cachedRegionInfo)
                return@launch
            }

            // Only a cache miss reaches the network. The fetch also refreshes the cache for the
            // next call.
            val regionInfo = fetchFromProvider(provider)
            listener?.onComplete(regionInfo)
        }
    }

    private suspend fun fetchFromProvider(provider: RegionProvidable): SSCoreRegionInfo {
        val response = provider.get()

        // Falls back to the next provider while the region is unknown.
        if (response.isUnknown) {
            // This recurses down the chain. When an unknown response has no next provider, it
            // falls through and is cached and returned like any other.
            provider.nextProvider?.let { nextProvider ->
                return fetchFromProvider(nextProvider)
            }
        }

        // A failed cache write is only logged, so the caller still gets the fetched response.
        try {
            val regionCache = SSCoreCacheItem(
                response,
                SSCoreCacheItem.DurationForCacheValidity.inSeconds(options.lifeTimeSec)
            )
            cacheIO.writeCache(regionCache, "jp.obnotia.sscore.region.SSCoreRegionService.SSCoreRegion")
        } catch (e: Throwable) {
            SSCoreLogger.DEFAULT.error("Failed to write the region info to cache: $e")
        }

        return response
    }
}
