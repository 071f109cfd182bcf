/*
 * Gives the SDK its HTTP client and rewrites the URLs of its own services. Each request runs on a
 * thread of its own over HttpURLConnection. A shared list holds the requests still in flight, so
 * cancel and cancelAll can reach them from another thread. A cancelled request disconnects its
 * connection and skips its completion; any other request reports on its own thread with a response
 * or an exception.
 */
package jp.obnotia.sscore.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import jp.obnotia.sscore.type.Result
import kotlin.concurrent.thread

object SSCoreHttp {
    /**
     * The system property that moves the SDK's own services (region lookup, cloud config) from
     * their fixed URLs to another base, their paths kept: the tests and `./run` point it at the
     * loopback stand-in.
     */
    const val SERVICE_BASE_URL = "jp.obnotia.sscore.serviceBaseURL"

    @JvmStatic
    fun newClient(): SSCoreHttpClient = UrlConnectionClient()

    /**
     * Keeps only the URL's path and query and puts them after the property's base, minus any
     * trailing slash: base X/ and a URL with path /p?q=1 give X/p?q=1. With the property unset,
     * the URL is returned unchanged.
     */
    @JvmStatic
    fun serviceURL(url: String): String =
        System.getProperty(SERVICE_BASE_URL)?.let { it.trimEnd('/') + URL(url).file } ?: url

    /** Each request on a thread of its own, over HttpURLConnection. */
    private class UrlConnectionClient : SSCoreHttpClient {
        /**
         * Request threads remove entries while callers cancel, so every access locks the list
         * itself.
         */
        private val calls = mutableListOf<Call>()

        private class Call {
            // Both fields are written on one thread and read on another, hence volatile.
            @Volatile var cancelled = false
            @Volatile var connection: HttpURLConnection? = null

            fun cancel() {
                // Set first, so the completion is skipped even if no connection is open yet.
                cancelled = true
                connection?.disconnect()
            }
        }

        override fun request(request: SSCoreHttpRequest, completion: SSCoreHttpClient.Completion) {
            val call = Call()
            // Added before the thread starts, so a cancel() right after request() finds this call.
            synchronized(calls) { calls += call }
            thread(name = "SSCoreHttp") {
                val result: Result<SSCoreHttpResponse, SSCoreHttpException> = try {
                    val c = request.url.openConnection() as HttpURLConnection
                    call.connection = c
                    c.requestMethod = request.method.name
                    // Both timeouts take the request's read timeout.
                    c.connectTimeout = request.readTimeout.milliseconds
                    c.readTimeout = request.readTimeout.milliseconds
                    // Reading the status sends the request and blocks until it is answered.
                    val status = c.responseCode
                    // A status of 400 or above fails; any lower status, such as 304, succeeds.
                    if (status >= 400) {
                        Result.failure(SSCoreHttpException(SSCoreHttpException.Code.ERROR_STATUS_CODE, "HTTP status $status"))
                    } else {
                        Result.success(SSCoreHttpResponse(status, c.headerFields, c.inputStream))
                    }
                } catch (e: IOException) {
                    // Covers an IOException raised by a cancel's disconnect, whose result is then
                    // dropped at the cancelled check.
                    Result.failure(SSCoreHttpException(SSCoreHttpException.Code.CONNECTION_ERROR, e.toString(), e))
                } finally {
                    synchronized(calls) { calls -= call }
                }
                if (!call.cancelled) completion.onComplete(result)
            }
        }

        override fun cancel() {
            // Targets the newest call still in flight; with an empty list nothing happens.
            synchronized(calls) { calls.lastOrNull() }?.cancel()
        }

        override fun cancelAll() {
            // Copies the list under the lock but disconnects outside it.
            synchronized(calls) { calls.toList() }.forEach { it.cancel() }
        }
    }
}
