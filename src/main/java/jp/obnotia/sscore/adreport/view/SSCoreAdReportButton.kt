/*
 * Builds the report button, places it in the given group, and tells the button listener it is
 * ready. Each click makes a new SSCoreAdReport bound to the report listener and hands it to the
 * button listener to show.
 */
package jp.obnotia.sscore.adreport.view

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import jp.obnotia.sscore.adreport.SSCoreAdReport
import jp.obnotia.sscore.adreport.SSCoreAdReportConfigException
import jp.obnotia.sscore.adreport.SSCoreAdReportListener
import jp.obnotia.sscore.type.Result

/** The button that starts a report of the ad. */
class SSCoreAdReportButton private constructor(activity: Activity) : TextView(activity) {
    interface Listener {
        fun onClicked(report: SSCoreAdReport)

        fun onConfigured(result: Result<SSCoreAdReportButton, SSCoreAdReportConfigException>)
    }

    companion object {
        /** Adds the button at the bottom start of the group, its width size dp. */
        @JvmStatic
        fun addTo(group: ViewGroup, activity: Activity, density: Float, size: Int, listener: SSCoreAdReportListener, buttonListener: Listener) {
            val button = SSCoreAdReportButton(activity).apply {
                text = "Report"
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.rgb(0xff, 0xca, 0x28))
                setOnClickListener { buttonListener.onClicked(SSCoreAdReport(listener)) }
            }
            // Sizes are dp scaled by density, e.g. at density 2.5 the margin is 20 px and a size
            // of 60 gives a 150 px width.
            val margin = (8 * density).toInt()
            // The FrameLayout gravity places it only where the group honours such params.
            group.addView(button, FrameLayout.LayoutParams((size * density).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
                setMargins(margin, margin, margin, margin)
            })
            // Set-up always reports success here, after the button has been added.
            buttonListener.onConfigured(Result.success(button))
        }
    }
}
