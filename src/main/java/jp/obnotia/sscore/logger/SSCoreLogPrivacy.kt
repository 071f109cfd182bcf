package jp.obnotia.sscore.logger

import android.net.Uri

/** How a sensitive value is written into a log. */
sealed class SSCoreLogPrivacy {

    /** Left out: a URL keeps only its scheme and host, any other value shows as `<omitted>`. */
    class Omitted : SSCoreLogPrivacy()

    companion object {
        @JvmStatic
        fun sanitize(value: Any?, privacy: SSCoreLogPrivacy): String = when (privacy) {
            is Omitted -> Uri.parse(value.toString()).let { uri ->
                if (uri.scheme != null && uri.host != null) "${uri.scheme}://${uri.host}/<omitted>" else "<omitted>"
            }
        }
    }
}
