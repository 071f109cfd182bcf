/*
 * Groups non-linear creatives with their tracking events; both lists default to empty.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class NonLinearAds(
    val nonLinears: List<NonLinear> = emptyList(),
    val trackingEvents: List<TrackingEvent> = emptyList(),
) : Serializable {
    internal companion object
}
