package com.fennoria.android_app_base.imageviewer

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fennoria.shared_api.ActivityProvider
import org.koin.java.KoinJavaComponent
import com.fennoria.Logger
import com.fennoria.ThemeHelper

/** Debug log lines: the parts after one another, under the tag. */
object LogPrinter {
    @JvmStatic
    fun log(tag: String, vararg parts: String) {
        Log.d(tag, parts.joinToString(""))
    }
}

/** The name of the method that called the one asking, for debug log lines. */
object CallerInfo {
    @JvmStatic
    fun describe(): String {
        val frame = Thread.currentThread().stackTrace.getOrNull(3) ?: return "?"
        return frame.methodName + "(" + frame.fileName + ":" + frame.lineNumber + ")"
    }
}

/** The viewer's state: what it was opened with; [ImageViewerParam.selectedIndex] follows the page shown. */
class ImageViewerViewModel : ViewModel() {
    @JvmField
    val logger = Logger("ImageViewerViewModel")

    lateinit var param: ImageViewerParam
}

/**
 * What the image viewer shows: [urls] from [selectedIndex] on, each with its preview, media entity,
 * video, save file name and alt text at the same index (each list optional).
 */
class ImageViewerParam(
    @JvmField val urls: Array<String>,
    @JvmField val previewUrls: Array<String>?,
    @JvmField val browseUrl: String,
    @JvmField var selectedIndex: Int,
    @JvmField val mediaEntities: List<MediaEntity>?,
    @JvmField val videoEntities: List<VideoEntity?>?,
    @JvmField val saveFilenames: List<String>?,
    @JvmField val altTexts: ArrayList<String?>?,
) {
    /** One image, as an external app opens it; its page in the browser is the image itself. */
    constructor(url: String) : this(arrayOf(url), null, url, 0, null, null, null, null)

    override fun toString() = "ImageViewerParam(urls=${urls.contentToString()}, previewUrls=${previewUrls?.contentToString()}, " +
        "browseUrl=$browseUrl, selectedIndex=$selectedIndex, mediaEntities=$mediaEntities, videoEntities=$videoEntities, " +
        "saveFilenames=$saveFilenames, altTexts=$altTexts)"
}

/** A post's media item. */
data class MediaEntity(
    val url: String,
    val thumbnailUrl: String,
    @JvmField val type: MediaType,
    val size: MediaSize?,
    @JvmField val extAltText: String?,
    val blurhash: String?,
    val fileName: String?,
)

/** A media item's kind, by the name the services give it. */
enum class MediaType(@JvmField val value: String) {
    Photo("photo"),
    Video("video"),
    AnimatedGif("animated_gif"),
    Unknown("unknown");

    companion object {
        /** The type of that name; an unknown name is [Unknown]. */
        @JvmStatic
        fun parse(value: String): MediaType = entries.firstOrNull { it.value == value } ?: Unknown
    }
}

data class MediaSize(val width: Int, val height: Int)

/** A video's page and its variant of the highest bit rate. */
data class VideoEntity(val expandedUrl: String, @JvmField val maxBitrateVariant: VideoVariant?)

data class VideoVariant(val bitRate: Int?, val contentType: String, @JvmField val url: String)

/** The image viewer's lazily made parts; [id] picks one. */
class ImageViewerProviders(private val activity: ImageViewerActivity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        0 -> KoinJavaComponent.get<ThemeHelper>(ThemeHelper::class.java)
        1 -> KoinJavaComponent.get<ActivityProvider>(ActivityProvider::class.java)
        // The view model's store and creation extras: the activity's own
        2 -> activity.viewModelStore
        3 -> activity.defaultViewModelCreationExtras
        else -> throw IllegalArgumentException("ImageViewerProviders $id")
    }
}

class ImageViewerFactories(private val activity: ImageViewerActivity, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        // The view model comes from Koin
        0 -> object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T = KoinJavaComponent.get(modelClass)
        }
        1 -> Logger("ImageViewerActivity")
        else -> throw IllegalArgumentException("ImageViewerFactories $id")
    }
}

/** The viewer's log message of the index it checks. */
class IndexLogMessage(private val index: Int, private val id: Byte) : () -> String {
    override fun invoke(): String = when (id.toInt()) {
        0 -> "selectedIndex[$index]"
        else -> throw IllegalArgumentException("IndexLogMessage $id")
    }
}
