package jp.obnotia.sscore.video.base

/** The end card: a local image, or a web page, with its link text. */
class SSCoreEndCardContext(val endCardImageUrl: String?, val endCardURL: String?, val linkText: String, val isMoraleMode: Boolean) {
    fun hasValidEndCard() = endCardImageUrl != null || endCardURL != null
}
