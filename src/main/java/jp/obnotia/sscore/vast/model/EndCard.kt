/*
 * Describes an end card: a required URL plus an optional width, height and creative type.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class EndCard(
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val creativeType: String? = null
) : Serializable {
    companion object
}
