/*
 * Resolves each resource URL to a local file URI. The bytes come from the cache entry keyed by the
 * URL, or else from a download that is then written back to the cache. They are saved to a file
 * under the cache directory whose name is a name-based UUID of the URL. download adapts the
 * callback-based HTTP client to a suspend call with suspendCancellableCoroutine.
 */
package jp.obnotia.sscore.housevast.player

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import jp.obnotia.sscore.cache.SSCoreCacheIO
import jp.obnotia.sscore.cache.SSCoreCacheItem
import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.housevast.engine.HouseVASTPipeline
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan
import jp.obnotia.sscore.http.SSCoreHttpClient
import jp.obnotia.sscore.http.SSCoreHttpException
import jp.obnotia.sscore.http.SSCoreHttpRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Fetches a render plan's media file, end card image and icon, each kept an hour in the SDK's file
 * cache and played or shown from a local file. Only the media file is needed: without it the load
 * fails; a missing image is left out.
 */
internal class HouseVASTResourceLoader(private val context: Context, private val cache: SSCoreCacheIO, private val http: SSCoreHttpClient) {

    suspend fun load(plan: HouseVASTRenderPlan): HouseVASTResult<HouseVASTLoadedResources> {
        val media = try {
            // An SSCoreHttpException becomes a Network failure carrying its status code. Any other
            // exception, such as a failed file write, becomes ResourceLoad.
            fetch(plan.mediaFile.url)
        } catch (e: SSCoreHttpException) {
            return HouseVASTResult.Failure(HouseVASTError.Network(HouseVASTPipeline.statusCodeOf(e), false))
        } catch (e: Exception) {
            return HouseVASTResult.Failure(HouseVASTError.ResourceLoad(e))
        }
        // runCatching turns any failure of an optional image into null, so the load still succeeds
        // with that image left out.
        val endCard = plan.endCardImage?.url?.let { runCatching { fetch(it) }.getOrNull() }
        val icon = plan.icon?.staticResource?.url?.let { runCatching { fetch(it) }.getOrNull() }
        return HouseVASTResult.Success(HouseVASTLoadedResources(media, endCard, icon))
    }

    private suspend fun fetch(url: String): Uri {
        // A missing cache entry, or one whose data is not a ByteArray, falls through to a
        // download.
        val bytes = cache.getCache(url).maybe()?.data()?.maybe() as? ByteArray
            ?: download(url).also { cache.writeCache(SSCoreCacheItem(it, SSCoreCacheItem.DurationForCacheValidity.inSeconds(3600)), url) }
        // nameUUIDFromBytes gives the same UUID for the same bytes, so one URL always maps to one
        // file, and that file is overwritten on each fetch.
        val file = File(context.cacheDir, "housevast/" + UUID.nameUUIDFromBytes(url.toByteArray()))
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return Uri.fromFile(file)
    }

    private suspend fun download(url: String): ByteArray = suspendCancellableCoroutine { continuation ->
        http.request(SSCoreHttpRequest.Builder(url).build()) { result ->
            if (result.isSuccess) {
                // When readData yields no value, the result is an empty array rather than an
                // error, and an empty file gets written.
                continuation.resume(result.data.forced().readData().maybe() ?: ByteArray(0))
            } else {
                // The error resumes the suspended fetch by throwing, and load turns that exception
                // into a failure result.
                continuation.resumeWithException(result.error.forced())
            }
        }
    }
}
