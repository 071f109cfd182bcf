package com.fennoria.core_fediverse.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.fennoria.core_fediverse.SpecialInstanceType

object SharedMstUtil {
    /** Appends the mark of the fork ([type]) whose feature the text names, e.g. "[kmyblue]". */
    fun appendInstanceMark(ssb: SpannableStringBuilder, type: SpecialInstanceType, context: Context) {
        ssb.append("[${type.versionMark}]", StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
