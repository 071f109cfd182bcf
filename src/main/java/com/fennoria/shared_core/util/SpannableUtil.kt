package com.fennoria.shared_core.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

/** The text just appended to [builder] from [start], to style. */
class AppendedText(private val builder: SpannableStringBuilder, private val start: Int) {
    fun bold() = apply { builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
}

fun SpannableStringBuilder.appendWith(text: String) = AppendedText(this, length).also { append(text) }
