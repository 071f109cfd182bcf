/*
 * Records one impression: a required URL and an optional id, held in a Serializable class.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class Impression(
    val url: String,
    val id: String? = null
) : Serializable {
    companion object
}
