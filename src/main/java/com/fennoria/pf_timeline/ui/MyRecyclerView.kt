/*
 * A RecyclerView whose upward check treats the list as at the top only when the first real item of
 * a TimelineAdapter is fully visible with its top edge at 0, so header rows above it do not count;
 * downward checks go straight to the base class.
 */
package com.fennoria.pf_timeline.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.timeline_renderer_api.TimelineAdapter

class MyRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)

    // 最上部かどうかを判定(headerを含めた判定)
    override fun canScrollVertically(direction: Int): Boolean {
        // Negative (upward) direction and zero take this path; positive values skip to the base
        // check.
        if (direction < 1) {
            if (!super.canScrollVertically(direction)) return false
            val adapter = adapter
            val firstRealVisibleItemPosition =
                if (adapter is TimelineAdapter) adapter.findFirstRealVisibleItemPosition() else return true
            val layoutManager = layoutManager as LinearLayoutManager
            val firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (firstCompletelyVisibleItemPosition != firstRealVisibleItemPosition) {
                return true
            }
            // 1番目の要素の上端が0なら最上部
            val firstChild = layoutManager.findViewByPosition(firstRealVisibleItemPosition)
                ?: return false
            return !(firstChild.top == 0)
        }
        return super.canScrollVertically(direction)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )
}
