package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * One `<Extension>`; [elements] holds its descendants, flattened in document order.
 */
open class Extension(
    open val type: String?,
    open val service: String? = null,
    open val adnw: String? = null,
    open val elements: List<VastExtensionElement> = emptyList(),
) : Serializable
