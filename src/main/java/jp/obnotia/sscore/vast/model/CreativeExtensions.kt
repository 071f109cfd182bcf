/*
 * Wraps a list of creative extensions and looks up the pmp one.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class CreativeExtensions(
    val creativeExtensions: List<CreativeExtension> = emptyList()
) : Serializable {
    /**
     * Returns the first entry whose trimmed type is exactly "pmp", so " pmp " matches but "PMP"
     * does not; a null type or no match gives null.
     */
    val pmpCreativeExtension: CreativeExtension?
        get() = creativeExtensions.firstOrNull { creativeExt -> creativeExt.type?.trim() == "pmp" }

    companion object
}
