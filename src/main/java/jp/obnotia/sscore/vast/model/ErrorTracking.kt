/*
 * Carries one required error-tracking URL in a Serializable holder with an empty companion object.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class ErrorTracking(
    val url: String
) : Serializable {
    companion object
}
