/*
 * Describes one request of the SDK and checks it. The Builder parses the URL when it is
 * constructed, starts at GET with a 30-second timeout, and build() rejects any scheme other than
 * http or https.
 */
package jp.obnotia.sscore.http

import java.net.MalformedURLException
import java.net.URL

/** One HTTP request of the SDK: its URL, method and read timeout. */
class SSCoreHttpRequest private constructor(val url: URL, val method: Method, val readTimeout: Timeout) {

    enum class Method { GET, POST }

    /** A request body's parameters. */
    interface Parameters {
        fun toData(): ByteArray
    }

    class Timeout private constructor(val milliseconds: Int) {
        companion object {
            /**
             * Seconds become milliseconds, so 30 gives 30000. No bounds are checked.
             */
            @JvmStatic
            fun inSeconds(seconds: Int) = Timeout(seconds * 1000)
        }
    }

    class InvalidRequestParameterException(message: String) : Exception(message)

    class Builder @Throws(MalformedURLException::class) constructor(path: String) {
        /**
         * A malformed path throws here, before any setter runs.
         */
        private val url = URL(path)
        private var method = Method.GET
        private var readTimeout = Timeout.inSeconds(30)

        fun withMethod(method: Method) = apply { this.method = method }

        fun withReadTimeout(timeout: Timeout) = apply { readTimeout = timeout }

        /** Only HTTP and HTTPS URLs are requested. */
        @Throws(InvalidRequestParameterException::class)
        fun build(): SSCoreHttpRequest {
            // Checked only in build, so an ftp URL passes the constructor and fails here.
            if (url.protocol != "http" && url.protocol != "https") {
                throw InvalidRequestParameterException("Not an HTTP URL: ${url.protocol}")
            }
            return SSCoreHttpRequest(url, method, readTimeout)
        }
    }
}
