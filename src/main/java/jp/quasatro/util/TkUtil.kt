package jp.quasatro.util

import android.content.Context

object TkUtil {
    /** [dip] in pixels on the context's screen (1:1 without a context). */
    fun dipToPixel(context: Context?, dip: Int): Int = (dip * (context?.resources?.displayMetrics?.density ?: 1f)).toInt()
}

/** The number with a separator between each three digits, e.g. 12,345. */
val Number.toCommaSeparatedString: String
    get() = "%,d".format(toLong())
