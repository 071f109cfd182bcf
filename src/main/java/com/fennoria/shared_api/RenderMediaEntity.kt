package com.fennoria.shared_api

import jp.quasatro.util.MyLogger

/** A post's media item as the viewers show it: its type, its URL (a video's preview image) and alt text. */
data class RenderMediaEntity(val type: Type, val url: String, val altText: String? = null) {
    enum class Type(val value: String) { Photo("photo"), Video("video"), AnimatedGif("animated_gif") }
}

/** A video of a post: its page and its variants, the one of the highest bit rate first to play. */
data class RenderVideoEntity(val expandedURL: String, val variants: List<Variant>) {
    data class Variant(val bitrate: Int, val contentType: String, val url: String)

    val maxBitrateVariant get() = variants.maxByOrNull { it.bitrate }
}

/** Finds the media of a service's posts (its extension functions, one set by service) for the media presenters. */
class MediaUrlDispatcher(val getLogger: MyLogger)
