package com.fennoria.core_fediverse.mediaurldispatcher

import com.fennoria.shared_api.MediaUrlDispatcher
import com.fennoria.shared_api.RenderMediaEntity
import mastodon4j.api.entity.Status
import misskey4j.entity.Note

/** The toot's media items, in order: a photo's URL, a video's preview image (Mastodon's types: image, video, gifv). */
fun MediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status: Status) = status.mediaAttachments.map {
    val type = when (it.type) {
        "video" -> RenderMediaEntity.Type.Video
        "gifv" -> RenderMediaEntity.Type.AnimatedGif
        else -> RenderMediaEntity.Type.Photo
    }
    RenderMediaEntity(type, if (type == RenderMediaEntity.Type.Photo) it.url else it.previewUrl ?: it.url, it.description)
}

/** The note's files, in order: an image's URL, a video's thumbnail (a file's type is its MIME type). */
fun MediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note: Note) = note.files.map {
    if (it.type.startsWith("video/")) RenderMediaEntity(RenderMediaEntity.Type.Video, it.thumbnailUrl ?: it.url, it.comment)
    else RenderMediaEntity(RenderMediaEntity.Type.Photo, it.url, it.comment)
}
