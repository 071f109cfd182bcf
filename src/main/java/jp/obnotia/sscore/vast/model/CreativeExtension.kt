/*
 * Holds one creative extension's optional attributes and child elements; every field has a
 * default, so an empty instance is valid, and the class is Serializable.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class CreativeExtension(
    val type: String? = null,
    val hSize: String? = null,
    val isOnPlaying: Boolean? = null,
    val ctaButtonText: String? = null,
    val ctaButtonTextExtra: String? = null,
    val onPlaying: String? = null,
    val elements : List<VastExtensionElement> = emptyList()
) : Serializable {
    companion object
}
