/*
 * Ties an event name to its tracking URL, with an optional offset.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class TrackingEvent(
    val event: String,
    val url: String,
    val offset: String? = null,
) : Serializable {
    internal companion object
}
