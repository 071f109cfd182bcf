package jp.obnotia.sscore.region

/** One region lookup of a chain: [nextProvider] is asked when this one can't tell the region. */
interface RegionProvidable {
    var nextProvider: RegionProvidable?

    /** The region, or [SSCoreRegionInfo.unknown] when the lookup fails. */
    suspend fun get(): SSCoreRegionInfo
}
