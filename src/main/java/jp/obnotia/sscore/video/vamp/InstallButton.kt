package jp.obnotia.sscore.video.vamp

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The ad's install (or PMP) button: its text and a second line. A tap switches whether the app's
 * page opens after the ad (auto install, shown by the colour) and reports the new state.
 */
class InstallButton(context: Context, text: String?, textExtra: String?, padding: Int, private val onClick: (Boolean) -> Unit) :
    LinearLayout(context) {
    var isAutoInstall = false
        private set

    init {
        orientation = VERTICAL
        val pad = (padding * resources.displayMetrics.density).toInt()
        setPadding(pad * 2, pad, pad * 2, pad)
        for (line in listOfNotNull(text, textExtra).filter { it.isNotEmpty() }) {
            addView(TextView(context).apply {
                this.text = line
                setTextColor(Color.WHITE)
            })
        }
        showState()
        setOnClickListener {
            isAutoInstall = !isAutoInstall
            showState()
            onClick(isAutoInstall)
        }
    }

    private fun showState() = setBackgroundColor(if (isAutoInstall) Color.rgb(0x2e, 0x7d, 0x32) else Color.rgb(0x42, 0x42, 0x42))

    fun show() {
        visibility = View.VISIBLE
    }
}
