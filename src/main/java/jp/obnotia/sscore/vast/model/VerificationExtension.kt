package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * One `<Verification>` of an AdVerifications extension: its script and its tracking events.
 */
data class VerificationExtension(
    val javaScriptResource: JavaScriptResource? = null,
    val trackings: List<TrackingEvent> = emptyList(),
) : Serializable {
    data class JavaScriptResource(val url: String) : Serializable
}
