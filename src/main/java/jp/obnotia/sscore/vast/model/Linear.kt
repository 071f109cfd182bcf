package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * Duration and skip offset stay unparsed strings.
 */
data class Linear(
    val duration: String? = null,
    val skipOffset: String? = null,
    val mediaFiles: List<MediaFile> = emptyList(),
    val clickThrough: String? = null,
    val clickTrackings: List<String> = emptyList(),
    val trackingEvents: List<TrackingEvent> = emptyList(),
    val icons: Icons? = null,
) : Serializable
