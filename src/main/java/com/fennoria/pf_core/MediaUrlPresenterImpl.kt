package com.fennoria.pf_core

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.fennoria.android_app_base.imageviewer.ImageViewerActivity
import com.fennoria.movieplayer.MoviePlayerActivity
import com.fennoria.shared_api.MediaUrlDispatcher
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import org.json.JSONArray
import org.json.JSONObject

/** Opens a post's media: a photo in the image viewer, a video or animated GIF in the movie player. */
class MediaUrlPresenterImpl(val mediaUrlDispatcher: MediaUrlDispatcher) {
    fun openMedia(activity: ComponentActivity, fragment: PagerFragmentImpl?, mediaUrl: String, mediaEntities: List<RenderMediaEntity>, saveFileDisplayNames: List<String>?) =
        MediaUrlPresenterDelegate(activity, fragment, mediaUrlDispatcher).openMedia(mediaUrl, mediaEntities, listOf(), saveFileDisplayNames)

    /** Plays [url], else the post's page [expandedUrl]; this player shows no [previewUrl] and saves nothing under [saveFileName]. */
    fun openMoviePlayer(activity: Activity, expandedUrl: String, url: String?, previewUrl: String?, saveFileName: String?) {
        mediaUrlDispatcher.getLogger.dd("movie [$url] of [$expandedUrl], preview [$previewUrl], name [$saveFileName]")
        activity.startActivity(Intent(activity, MoviePlayerActivity::class.java).putExtra("URL", url ?: expandedUrl))
    }
}

/** Opens the image viewer on a post's media at [mediaUrl]; each list holds an entry per media item, at the same index (or none). */
class MediaUrlPresenterDelegate(private val activity: ComponentActivity, private val fragment: PagerFragmentImpl?, private val mediaUrlDispatcher: MediaUrlDispatcher) {
    fun openMedia(mediaUrl: String, mediaEntities: List<RenderMediaEntity>, videoEntities: List<RenderVideoEntity?>, saveFileDisplayNames: List<String>?) {
        val index = mediaEntities.indexOfFirst { it.url == mediaUrl }.coerceAtLeast(0)
        mediaUrlDispatcher.getLogger.dd("image viewer at [$index] of [${mediaEntities.size}]")
        val param = JSONObject()
            .put("urls", JSONArray(mediaEntities.map { it.url }))
            .put("browseUrl", "")
            .put("selectedIndex", index)
            .put("mediaEntities", JSONArray(mediaEntities.map { JSONObject().put("url", it.url).put("type", it.type.value).put("extAltText", it.altText) }))
            .put("videoEntities", JSONArray(mediaEntities.indices.map { i ->
                videoEntities.getOrNull(i)?.let { v ->
                    JSONObject().put("expandedURL", v.expandedURL).put("maxBitrateVariant", v.maxBitrateVariant?.let {
                        JSONObject().put("bitRate", it.bitrate).put("contentType", it.contentType).put("url", it.url)
                    })
                } ?: JSONObject.NULL
            }))
        saveFileDisplayNames?.let { param.put("saveFilenames", JSONArray(it)) }
        val intent = Intent(activity, ImageViewerActivity::class.java).putExtra("PARAM_JSON", param.toString())
        if (fragment != null) fragment.startActivity(intent) else activity.startActivity(intent)
    }
}
