/*
 * Pairs a log context value with its privacy setting. The url helper wraps a value under the
 * single key "url" with Omitted privacy, in an immutable one-entry map.
 */
package jp.obnotia.sscore.logger

import java.util.Collections

data class SSCoreLogContextValue(
    val value: Any?,
    val privacy: SSCoreLogPrivacy,
) {
    companion object {
        private val urlPrivacy: SSCoreLogPrivacy = SSCoreLogPrivacy.Omitted()

        @JvmStatic
        fun url(value: Any?): Map<String, SSCoreLogContextValue> {
            return Collections.singletonMap("url", SSCoreLogContextValue(value, urlPrivacy))
        }
    }
}
