/*
 * Holds a region API's name and URL, and toString prints both.
 */
package jp.obnotia.sscore.region

data class RegionProviderConfig(
    val apiName: String,
    val url: String
) {
    override fun toString(): String {
        return "RegionProviderConfig(apiName=${apiName}, url=${url})"
    }
}
