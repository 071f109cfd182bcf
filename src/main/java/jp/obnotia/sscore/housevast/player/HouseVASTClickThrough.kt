package jp.obnotia.sscore.housevast.player

import jp.obnotia.sscore.housevast.tracking.HouseVASTTrackingSender
import java.net.URI

/** The request that a click-through sends to its http(s) URL; another URL makes none. */
internal class HouseVASTClickThrough(private val url: String, private val sender: HouseVASTTrackingSender) {
    class CanNotInstantiateException(message: String) : Exception(message)

    init {
        val scheme = runCatching { URI(url).scheme }.getOrNull()
        if (scheme != "http" && scheme != "https") throw CanNotInstantiateException("Not an http(s) URL")
    }

    fun send() = sender.send(listOf(url))
}
