package jp.obnotia.sscore.adrequest

/** A failed ad request: its [code] tells which step failed. */
class SSCoreAdRequestError(val code: ErrorCode, message: String?) : Exception("$code${message?.let { ": $it" } ?: ""}") {
    enum class ErrorCode {
        UNKNOWN_ERROR,
        INVALID_SERVER_URL,
        HTTP_ERROR,
        NO_RESPONSE_DATA;

        @JvmOverloads
        fun toException(message: String? = null) = SSCoreAdRequestError(this, message)
    }
}
