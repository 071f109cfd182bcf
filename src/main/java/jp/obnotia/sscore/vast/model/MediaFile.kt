package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * Width and height stay unparsed strings, as the attributes give them.
 */
data class MediaFile(
    val url: String,
    val type: String? = null,
    val width: String? = null,
    val height: String? = null,
) : Serializable
