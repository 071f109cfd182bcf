package jp.obnotia.sscore.video.base

import android.view.ViewGroup

/** What the player shows after the video. */
interface SSCoreEndCardContent {
    /** Shows it over the container; true when it is a web page. */
    fun show(container: ViewGroup): Boolean
}
