/*
 * Holds a serializable pair of country code and region, where country code "99" marks an unknown
 * region. The unknown() factory builds that value with an empty region.
 */
package jp.obnotia.sscore.region

import java.io.Serializable

data class SSCoreRegionInfo(
    val countryCode: String,
    val region: String
) : Serializable {
    companion object {
        internal const val UNKNOWN_COUNTRY_CODE: String = "99"

        @JvmStatic
        fun unknown(): SSCoreRegionInfo = SSCoreRegionInfo(UNKNOWN_COUNTRY_CODE, "")
    }

    /**
     * Checks only the country code, so the region string is ignored.
     */
    val isUnknown: Boolean
        get() = countryCode == UNKNOWN_COUNTRY_CODE

    override fun toString(): String {
        return "SSCoreRegionInfo(countryCode=${countryCode}, region=${region})"
    }
}
