package jp.obnotia.sscore.http

import jp.obnotia.sscore.type.Result

/** Sends requests in the background; each completion runs on the client's thread. */
interface SSCoreHttpClient {
    fun request(request: SSCoreHttpRequest, completion: Completion)

    /** Cancels the latest request: its completion is not called. */
    fun cancel()

    /** Cancels every request of this client. */
    fun cancelAll()

    fun interface Completion {
        fun onComplete(result: Result<SSCoreHttpResponse, SSCoreHttpException>)
    }
}
