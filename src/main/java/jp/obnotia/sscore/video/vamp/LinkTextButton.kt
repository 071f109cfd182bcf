/*
 * A link-text button that addTo lays over a parent; it stays hidden while its text is empty.
 */
package jp.obnotia.sscore.video.vamp

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** The ad's link text, a button that shows only with a text. */
class LinkTextButton(context: android.content.Context) : TextView(context) {
    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x15, 0x65, 0xc0))
        setPadding(24, 12, 24, 12)
        visibility = View.GONE
    }

    fun setLinkText(linkText: String) {
        text = linkText
        // An empty text hides the button, so setLinkText with an empty string also undoes an
        // earlier show.
        visibility = if (linkText.isEmpty()) View.GONE else View.VISIBLE
    }

    fun show() {
        // show never makes an empty button visible, while hide always hides it.
        if (text.isNotEmpty()) visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    companion object {
        @JvmStatic
        fun addTo(parent: ViewGroup, gravity: Int) = LinkTextButton(parent.context).also {
            parent.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity).apply { setMargins(16, 16, 16, 16) })
        }
    }
}
