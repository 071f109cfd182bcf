/*
 * appendWith records the builder's length before it appends, so the returned AppendedText covers
 * just the new text. Each styling call adds one span over that range and returns the same object,
 * so calls chain, e.g. builder.appendWith("@x").bold().relativeSize(0.8f).
 */
package com.fennoria.shared_core.util

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import com.fennoria.domain.TPColor

/** The text just appended to [builder] from [start], to style. */
class AppendedText(private val builder: SpannableStringBuilder, private val start: Int) {
    fun bold() = span(StyleSpan(Typeface.BOLD))

    fun relativeSize(proportion: Float) = span(RelativeSizeSpan(proportion))

    fun foregroundColor(color: TPColor) = span(ForegroundColorSpan(color.value))

    /** The text shows [drawable] in its place. */
    fun drawable(drawable: Drawable) = span(ImageSpan(drawable))

    /**
     * The end of the range is read when the span is set, so text appended in between is covered
     * too. EXCLUSIVE_EXCLUSIVE keeps later inserts at either edge out of the span.
     */
    private fun span(what: Any) = apply { builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
}

fun SpannableStringBuilder.appendWith(text: String) = AppendedText(this, length).also { append(text) }
