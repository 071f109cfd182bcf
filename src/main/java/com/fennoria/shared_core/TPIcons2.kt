package com.fennoria.shared_core

import android.content.Context
import androidx.core.content.ContextCompat
import com.fennoria.R
import jp.quasatro.util.TkUtil

/** Icons as images sized for a line of text. */
object TPIcons2 {
    /** A Misskey note that stays on its instance. */
    fun localOnlyOnIcon(context: Context) = ContextCompat.getDrawable(context, R.drawable.ic_local_only)!!.apply {
        val size = TkUtil.dipToPixel(context, 16)
        setBounds(0, 0, size, size)
    }
}
