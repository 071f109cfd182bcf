/*
 * Holds one non-linear creative's sizes, scaling flags, resource choices and click URLs; any field
 * may be absent, and sizes and durations stay unparsed strings.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * As Serializable, every field type, StaticResource included, must also be Serializable for Java
 * serialization to succeed.
 */
data class NonLinear(
    val width: String? = null,
    val height: String? = null,
    val expandedWidth: String? = null,
    val expandedHeight: String? = null,
    val scalable: Boolean? = null,
    val maintainAspectRatio: Boolean? = null,
    val minSuggestedDuration: String? = null,
    val apiFramework: String? = null,
    val staticResource: StaticResource? = null,
    val iFrameResource: String? = null,
    val htmlResource: String? = null,
    val nonLinearClickThrough: String? = null,
    val nonLinearClickTracking: List<String> = emptyList(),
) : Serializable {
    internal companion object
}
