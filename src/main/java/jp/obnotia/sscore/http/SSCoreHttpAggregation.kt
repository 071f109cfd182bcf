package jp.obnotia.sscore.http

import jp.obnotia.sscore.type.Result
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Awaits requests of one [SSCoreHttpClient] in coroutines; cancelling the coroutine cancels its request. */
class SSCoreHttpAggregation(private val httpClient: SSCoreHttpClient) {

    suspend fun get(url: String): Result<SSCoreHttpResponse, SSCoreHttpException> =
        suspendCancellableCoroutine { continuation ->
            httpClient.request(SSCoreHttpRequest.Builder(url).build()) { continuation.resume(it) }
            continuation.invokeOnCancellation { httpClient.cancel() }
        }
}
