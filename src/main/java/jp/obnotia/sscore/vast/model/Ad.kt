package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * One `<Ad>`: either an inline ad or a wrapper that points at another VAST.
 */
data class Ad(
    val id: String? = null,
    val sequence: Int? = null,
    val inline: InLine? = null,
    val wrapper: Wrapper? = null,
) : Serializable
