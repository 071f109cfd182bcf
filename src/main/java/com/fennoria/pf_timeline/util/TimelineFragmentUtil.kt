/*
 * Detaches the fast scroller's data observer from the adapter; it does nothing when the adapter or
 * view is null or fast scroll is disabled.
 */
package com.fennoria.pf_timeline.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.pf_timeline.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller

object TimelineFragmentUtil {
    fun unregisterFastScroller(adapter: RecyclerView.Adapter<*>?, view: View?, logger: MyLogger) {
        if (adapter != null && TPConfig.enableFastScroll.value && view != null) {
            // A missing fast_scroller view makes this cast throw.
            val fastScroller = view.findViewById<View>(R.id.fast_scroller) as VerticalRecyclerViewFastScroller
            try {
                adapter.unregisterAdapterDataObserver(fastScroller.adapterDataObserver)
            } catch (e: IllegalStateException) {
                // unregisterAdapterDataObserver throws IllegalStateException for an observer that
                // is not registered, so a repeat call is only logged.
                logger.w(e)
            }
        }
    }
}
