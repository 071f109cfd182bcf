package jp.obnotia.sscore.http

/** A failed HTTP request: an error status (its message ends with the status) or no connection. */
class SSCoreHttpException(val code: Code, message: String?, cause: Throwable? = null) : Exception(message, cause) {
    enum class Code { ERROR_STATUS_CODE, CONNECTION_ERROR }
}
