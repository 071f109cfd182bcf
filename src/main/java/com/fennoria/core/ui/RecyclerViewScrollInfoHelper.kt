package com.fennoria.core.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

object RecyclerViewScrollInfoHelper {
    /** A list's scroll position: its first shown row [pos] (id [firstVisibleItemId]) at [y] px. */
    data class ScrollInfo(var pos: Int, var y: Int, var firstVisibleItemId: String?)
}

/** A text view of a row whose links take clicks. */
class MyClickableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
