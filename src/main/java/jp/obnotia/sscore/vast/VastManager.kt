package jp.obnotia.sscore.vast

import java.net.URL
import jp.obnotia.sscore.type.Result
import jp.obnotia.sscore.vast.model.Vast
import jp.obnotia.sscore.vast.parser.VastParser
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Parses VAST XML and resolves its Wrappers: each VASTAdTagURI is fetched through [loader] and
 * parsed in turn, and the result hangs on the Wrapper as its chainedVast.
 */
class VastManager(
    private val dispatcher: CoroutineDispatcher,
    private val loader: VastLoadable = VastLoader(),
) {

    /**
     * Works on [dispatcher] and reports once to [listener]. [url] is where [xml] came from, if
     * anywhere. A chain follows at most [maxDepth] Wrappers and fetches no URL twice, so a loop or
     * a deeper chain stops there; with [requiresInLine], a result without an InLine then fails.
     */
    fun parseVastWithChaining(
        xml: String,
        url: String?,
        listener: VastParseListener,
        maxDepth: Int,
        requiresInLine: Boolean,
    ) {
        CoroutineScope(dispatcher).launch {
            val result: Result<Vast, VastParserException> = try {
                val visited = setOfNotNull(url?.let(VastManagerKt::visitedKeyOf))
                val vast = resolve(VastParser.parse(xml), 1, maxDepth, visited)
                if (requiresInLine && !vast.containsInlineRecursively()) {
                    Result.failure(VastParserException.inlineNotFoundAfterMaxDepth())
                } else {
                    Result.success(vast)
                }
            } catch (e: Exception) {
                Result.failure(e as? VastParserException ?: VastParserException.parseError(e))
            }
            listener.onVastParsed(result)
        }
    }

    private suspend fun resolve(vast: Vast, depth: Int, maxDepth: Int, visited: Set<String>): Vast {
        if (depth > maxDepth) return vast
        val wrappers = vast.ads.mapIndexedNotNull { index, ad ->
            ad.wrapper?.let {
                val url = VastManagerKt.vastAdTagUriForFetch(it.vastAdTagURI)
                WrapperToResolve(index, it, url, VastManagerKt.visitedKeyOf(url))
            }
        }.filter { it.visitedKey !in visited }
        if (wrappers.isEmpty()) return vast
        val ads = vast.ads.toMutableList()
        for (item in wrappers) {
            val chained = resolve(VastParser.parse(load(item.url)), depth + 1, maxDepth, visited + item.visitedKey)
            ads[item.adIndex] = ads[item.adIndex].copy(wrapper = item.wrapper.copy(chainedVast = chained))
        }
        return vast.copy(ads = ads)
    }

    private suspend fun load(url: String): String {
        val target = try {
            URL(url)
        } catch (e: Exception) {
            throw VastParserException.networkError(e)
        }
        return suspendCancellableCoroutine { continuation ->
            loader.loadData(target) { result ->
                if (result.isSuccess) {
                    continuation.resume(String(result.data.forced(), Charsets.UTF_8))
                } else {
                    continuation.resumeWithException(result.error.forced())
                }
            }
        }
    }
}
