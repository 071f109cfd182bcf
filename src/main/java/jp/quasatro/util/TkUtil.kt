package jp.quasatro.util

import android.content.Context

object TkUtil {
    /** [dip] in pixels on the context's screen (1:1 without a context). */
    fun dipToPixel(context: Context?, dip: Int): Int = (dip * (context?.resources?.displayMetrics?.density ?: 1f)).toInt()

    /** The text at [url], redirects followed; null when the server answers with an error. */
    fun downloadStringWithRedirect(client: okhttp3.OkHttpClient, url: String): String? =
        client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
}

/** The number with a separator between each three digits, e.g. 12,345. */
val Number.toCommaSeparatedString: String
    get() = "%,d".format(toLong())

object IOUtil {
    /** The stream's text (UTF-8), read to its end and closed. */
    fun inputStreamToString(input: java.io.InputStream) = input.bufferedReader().use { it.readText() }
}
