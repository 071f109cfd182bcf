package com.fennoria.android_app_base.imageviewer

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.fennoria.R
import com.fennoria.android_core.util.MediaDownloadWorker
import java.io.File

/**
 * What the image viewer shows, one entry per page in each list: the image [urls], their previews,
 * the videos' URLs (null for a picture), the save file names, the alt texts and the media types'
 * values; [browseUrl] is the post's page. Null lists are not given.
 */
class ImageViewerProps(
    val urls: List<String>,
    val previewUrls: List<String>?,
    val videoUrls: List<String?>?,
    val browseUrl: String,
    val selectedIndex: Int,
    val saveFilenames: List<String>?,
    val altTexts: List<String?>?,
    val mediaTypes: List<Any?>?,
    /** Told each page that comes into view, if given. */
    val onPageChanged: ((Int) -> Unit)?,
)

/** Hands the viewer's props to its Compose content, which shows nothing until it has them. */
class ImageViewerController {
    var props: ImageViewerProps? by mutableStateOf(null)
}

/** The image viewer's Compose content; [id] picks one. */
class ImageViewerContent(
    private val controller: ImageViewerController,
    private val activity: ImageViewerActivity,
    private val state: ImageViewerParam,
    private val id: Byte,
) : (Composer, Int) -> Unit {
    private val content: @Composable () -> Unit = { ImageViewer(controller, activity, state) }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) = when (id.toInt()) {
        0 -> (content as (Composer, Int) -> Unit)(composer, changed)
        else -> throw IllegalArgumentException("ImageViewerContent $id")
    }
}

/**
 * The images paged from the selected one, the page's number and alt text, the post's page in the
 * browser and save. The page shown is kept in [state]'s selectedIndex, which the activity saves.
 */
@Composable
fun ImageViewer(controller: ImageViewerController, activity: ImageViewerActivity, state: ImageViewerParam) {
    val props = controller.props ?: return
    val pagerState = rememberPagerState(initialPage = props.selectedIndex) { props.urls.size }
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { page ->
            state.selectedIndex = page
            props.onPageChanged?.invoke(page)
        }
    }
    val page = pagerState.currentPage
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { ImagePage(props, it) }
        Row(
            Modifier.fillMaxWidth().background(Color(0x80000000)).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${page + 1} / ${props.urls.size}", color = Color.White)
            Row {
                if (props.browseUrl.isNotEmpty()) {
                    TextButton(onClick = { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(props.browseUrl))) }) {
                        Text(stringResource(R.string.image_viewer_browser), color = Color.White)
                    }
                }
                TextButton(onClick = { save(activity, props, page) }) {
                    Text(stringResource(R.string.image_viewer_save), color = Color.White)
                }
            }
        }
        val altText = props.altTexts?.getOrNull(page)
        if (!altText.isNullOrEmpty()) {
            Text(
                altText,
                color = Color.White,
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0x80000000)).padding(8.dp),
            )
        }
    }
}

/** One page: its image from its URL, over its preview while it loads. */
@Composable
private fun ImagePage(props: ImageViewerProps, page: Int) {
    var failed by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        props.previewUrls?.getOrNull(page)?.let {
            AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(props.urls[page]).build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            onState = { failed = it is AsyncImagePainter.State.Error },
        )
        if (failed) Text(stringResource(R.string.image_viewer_load_failed), color = Color.White)
    }
}

/**
 * Saves the page's media (its video, if it is one) into the app's pictures folder under its save
 * file name (or the URL's), through the download worker.
 */
private fun save(activity: ImageViewerActivity, props: ImageViewerProps, page: Int) {
    val url = props.videoUrls?.getOrNull(page) ?: props.urls[page]
    val lastSegment = Uri.parse(url).lastPathSegment
    var name = File(props.saveFilenames?.getOrNull(page) ?: lastSegment ?: "image").name
    val extension = lastSegment?.substringAfterLast('.', "").orEmpty()
    if (!name.contains('.') && extension.isNotEmpty()) name += ".$extension"
    val path = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name).path
    val request = OneTimeWorkRequestBuilder<MediaDownloadWorker>()
        .setInputData(
            workDataOf(
                MediaDownloadWorker.DOWNLOAD_WORKER_INPUT_REQUESTED_PATH to path,
                MediaDownloadWorker.DOWNLOAD_WORKER_INPUT_URL to url,
                MediaDownloadWorker.DOWNLOAD_WORKER_INPUT_NAME to name,
            ),
        )
        .build()
    WorkManager.getInstance(activity).enqueue(request)
}
