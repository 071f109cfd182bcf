/*
 * Asks the region service for the device's region. Any failure is logged and becomes an unknown
 * region.
 */
package jp.obnotia.sscore.region

import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpAggregation
import jp.obnotia.sscore.logger.SSCoreLogger

/** Looks the region up at the config's URL, which answers `{"countryCode": "JP", "region": "13"}`. */
class RegionProvider(
    private val config: RegionProviderConfig,
    private val aggregation: SSCoreHttpAggregation,
) : RegionProvidable {
    override var nextProvider: RegionProvidable? = null

    override suspend fun get(): SSCoreRegionInfo = try {
        // unwrap throws on a failed request or unreadable JSON, and the catch below turns either
        // into an unknown region.
        val json = aggregation.get(SSCoreHttp.serviceURL(config.url)).data.unwrap().readJson().unwrap()
        // A missing countryCode throws; region may be absent.
        SSCoreRegionInfo(json.getString("countryCode"), json.optString("region"))
    } catch (e: Exception) {
        SSCoreLogger.DEFAULT.debug("Region lookup failed: $config: $e")
        SSCoreRegionInfo.unknown()
    }
}
