/*
 * Root model holding a version string and its ads.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class Vast(
    val version: String,
    val ads: List<Ad> = emptyList(),
) : Serializable {
    internal companion object

    /**
     * True if any ad is inline or a wrapper's chainedVast recursively has one; no ads gives false.
     */
    fun containsInlineRecursively(): Boolean {
        return ads.any { ad ->
            ad.inline != null || ad.wrapper?.chainedVast?.containsInlineRecursively() == true
        }
    }
}
