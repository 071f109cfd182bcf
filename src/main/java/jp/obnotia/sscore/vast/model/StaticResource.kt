/*
 * Pairs a resource URL with its creative type; neither may be null.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class StaticResource(
    val creativeType: String,
    val url: String,
) : Serializable {
    internal companion object
}
