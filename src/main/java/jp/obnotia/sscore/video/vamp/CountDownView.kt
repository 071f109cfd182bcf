/*
 * Shows the whole seconds left of the video. For a skippable ad it turns into a Skip button that
 * reports taps, and addTo places it over a parent.
 */
package jp.obnotia.sscore.video.vamp

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** The seconds left of the video; for a skippable ad, once it may be skipped, a Skip button. */
class CountDownView(context: Context, private val skippable: Boolean) : TextView(context) {
    private var durationMs = 0
    private var skipEnabled = false
    private var onSkip: () -> Unit = {}

    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(0xb0, 0, 0, 0))
        setPadding(24, 12, 24, 12)
        // Taps do nothing until enableSkip has run.
        setOnClickListener { if (skipEnabled) onSkip() }
    }

    fun setListener(onSkip: () -> Unit) {
        this.onSkip = onSkip
    }

    fun prepare(durationMs: Int, skipOffsetMs: Int) {
        this.durationMs = durationMs
        onPlayback(0)
    }

    fun onPlayback(currentMs: Int) {
        // Rounds up: with 30000 ms in total it shows 1 at 29001 ms and 0 at 30000 ms.
        // coerceAtLeast keeps positions past the end at 0, and once skip is enabled the text stays
        // Skip.
        if (!skipEnabled) text = ((durationMs - currentMs + 999) / 1000).coerceAtLeast(0).toString()
    }

    /** From now on the view is a Skip button. */
    fun enableSkip() {
        // Does nothing for a non-skippable view or when skip is already enabled.
        if (!skippable || skipEnabled) return
        skipEnabled = true
        text = "Skip"
        setBackgroundColor(Color.rgb(0xef, 0x6c, 0x00))
    }

    fun hide() {
        visibility = View.GONE
    }

    companion object {
        @JvmStatic
        fun addTo(parent: ViewGroup, gravity: Int, skippable: Boolean) = CountDownView(parent.context, skippable).also {
            parent.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity).apply { setMargins(16, 16, 16, 16) })
        }
    }
}
