/*
 * A white vertical panel holding a question, then the Send and Cancel buttons one below the other,
 * each running only the lambda it was given.
 */
package jp.obnotia.sscore.adreport.view

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

/** Asks whether to report the ad, with a Send and a Cancel button. */
class SSCoreAdReportView(context: Context, density: Float, onSend: () -> Unit, onCancel: () -> Unit) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        // 12 dp in pixels, e.g. 24 px at density 2; each button uses half of it for vertical
        // padding and for its top margin.
        val pad = (12 * density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(TextView(context).apply {
            text = "Report this ad?"
            setTextColor(Color.BLACK)
        })
        // Send gets a red background and Cancel a gray one; both have white text.
        for ((label, action, color) in listOf(Triple("Send", onSend, Color.rgb(0xc6, 0x28, 0x28)), Triple("Cancel", onCancel, Color.GRAY))) {
            addView(TextView(context).apply {
                text = label
                setTextColor(Color.WHITE)
                setBackgroundColor(color)
                setPadding(pad, pad / 2, pad, pad / 2)
                setOnClickListener { action() }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = pad / 2 })
        }
    }
}
