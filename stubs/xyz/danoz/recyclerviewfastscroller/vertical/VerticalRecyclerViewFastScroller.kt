// Stand-in for the recyclerviewfastscroller library's vertical fast scroller (the served one is
// built on the old support RecyclerView): a bar beside a list whose handle shows where the list
// is, and which scrolls the list to the row at the place touched.
package xyz.danoz.recyclerviewfastscroller.vertical

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class VerticalRecyclerViewFastScroller(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var recyclerView: RecyclerView? = null
    private val paint = Paint().apply { color = 0x80808080.toInt() }

    /** Redraws the handle when the list's rows change. */
    val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = invalidate()
    }

    fun setRecyclerView(list: RecyclerView) {
        recyclerView = list
        list.adapter?.registerAdapterDataObserver(adapterDataObserver)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = invalidate()
        })
    }

    override fun onDraw(canvas: Canvas) {
        val list = recyclerView ?: return
        val range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent()
        if (range <= 0) return
        val handle = height / 8f
        val top = (height - handle) * list.computeVerticalScrollOffset() / range
        canvas.drawRect(0f, top, width.toFloat(), top + handle, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val list = recyclerView ?: return false
        val count = list.adapter?.itemCount ?: 0
        if (count > 0) list.scrollToPosition((event.y / height * count).toInt().coerceIn(0, count - 1))
        return true
    }
}
