package com.fennoria.pf_core.presenter

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper.ScrollInfo
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.RestorePositionDetector
import jp.quasatro.util.MyLogger

/** A pane's list: where it is scrolled, and scrolling it. */
class RecyclerViewPresenter(val mRecyclerView: RecyclerView, private val rows: List<ListData>, private val logger: MyLogger) {
    val layoutManager get() = mRecyclerView.layoutManager as LinearLayoutManager

    fun requestFocus() = mRecyclerView.requestFocus()

    fun clearOnScrollListeners() = mRecyclerView.clearOnScrollListeners()

    fun getScrollInfo(): ScrollInfo {
        val pos = layoutManager.findFirstVisibleItemPosition()
        return ScrollInfo(pos, layoutManager.findViewByPosition(pos)?.top ?: 0, rows.getOrNull(pos)?.id)
    }

    fun scrollToPositionWithOffset(pos: Int, offset: Int) = layoutManager.scrollToPositionWithOffset(pos, offset)

    /** Shows the row that [si] showed where it was, found by its id among the changed rows. */
    fun restoreScrollPos(context: Context?, si: ScrollInfo) {
        val pos = si.firstVisibleItemId?.let { RestorePositionDetector.findRestorePosition(rows, it, logger) } ?: -1
        scrollToPositionWithOffset(if (pos >= 0) pos else si.pos.coerceAtLeast(0), si.y)
    }
}
