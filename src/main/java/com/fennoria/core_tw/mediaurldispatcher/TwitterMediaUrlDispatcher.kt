/*
 * Turns the media of Twitter posts into the shared render entities. It builds the list of pictures
 * either from a v1.1 entity set or from a TweetWrap's medias, and gives the video details for a
 * single URL.
 */
package com.fennoria.core_tw.mediaurldispatcher

import com.fennoria.domain_tw.TweetWrap
import com.fennoria.shared_api.MediaUrlDispatcher
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import twitter4j.EntitySupport
import twitter4j.Media
import twitter4j.MediaEntity

/**
 * Any type name that no Type's value matches is shown as a Photo.
 */
private fun type(name: String) = RenderMediaEntity.Type.entries.firstOrNull { it.value == name } ?: RenderMediaEntity.Type.Photo

/** The post's media items, in order. */
fun MediaUrlDispatcher.getRenderMediaEntities(entitySupport: EntitySupport) =
    entitySupport.mediaEntities.map { RenderMediaEntity(type(it.type), it.mediaURLHttps, it.extAltText) }

/**
 * A media item with neither a url nor a preview image URL is dropped; when both are present, url
 * is used.
 */
fun MediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweetWrap: TweetWrap) =
    tweetWrap.medias.orEmpty().mapNotNull { m -> (m.url ?: m.previewImageUrl)?.let { RenderMediaEntity(type(m.type), it) } }

/** The video or animated GIF shown at [url] among the post's [mediaEntities] or [medias]; null for a photo or another URL. */
fun MediaUrlDispatcher.getRenderVideoEntity(url: String, mediaEntities: Array<MediaEntity>?, medias: Array<Media>?): RenderVideoEntity? {
    // The v1.1 entities are searched first; a match there yields its expanded URL and all of its
    // video variants.
    mediaEntities?.firstOrNull { it.mediaURLHttps == url && it.type != "photo" }?.let { e ->
        getLogger.dd("video [${e.type}] of [$url]")
        return RenderVideoEntity(e.expandedURL, e.videoVariants.map { RenderVideoEntity.Variant(it.bitrate, it.contentType, it.url) })
    }
    // Otherwise the medias match on either their preview image or their own URL, and a missing
    // bitrate becomes 0.
    val media = medias?.firstOrNull { (it.previewImageUrl == url || it.url == url) && it.type != "photo" } ?: return null
    return RenderVideoEntity(url, media.variants.map { RenderVideoEntity.Variant(it.bitRate ?: 0, it.contentType, it.url) })
}
