package jp.quasatro.util

import android.content.Context

object TkUtil {
    /** [dip] in pixels on the context's screen (1:1 without a context). */
    fun dipToPixel(context: Context?, dip: Int): Int = (dip * (context?.resources?.displayMetrics?.density ?: 1f)).toInt()
}
