package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * One element of an extension's tree: its name, its trimmed non-blank attributes and its own text.
 */
data class VastExtensionElement(
    val name: String,
    val attributes: Map<String, String> = emptyMap(),
    val text: String? = null,
) : Serializable
