package jp.obnotia.sscore.adreport

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import jp.obnotia.sscore.adreport.view.SSCoreAdReportView
import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpRequest
import jp.obnotia.sscore.type.Optional
import java.net.URLEncoder

/**
 * One report of an ad: its view, where the user sends it or cancels, and the request that sends
 * the ad's values to the report server (whose fixed URL the SDK's service setting moves).
 */
class SSCoreAdReport(private val listener: SSCoreAdReportListener) {
    private var view: SSCoreAdReportView? = null

    fun adReportView(): Optional<SSCoreAdReportView> = Optional.of(view)

    fun showAdReportView(activity: Activity, container: ViewGroup, density: Float) {
        view = SSCoreAdReportView(activity, density, onSend = ::send, onCancel = { listener.onClosedAdReportView(this) }).also {
            container.addView(it)
        }
        listener.onOpenedAdReportView()
    }

    private fun send() {
        val query = listener.getAdditionalParametersForAdReport().maybe().orEmpty().entries
            .joinToString("&") { (key, value) -> key.parameterName + "=" + URLEncoder.encode(value, "UTF-8") }
        val main = Handler(Looper.getMainLooper())
        SSCoreHttp.newClient().request(SSCoreHttpRequest.Builder(SSCoreHttp.serviceURL(REPORT_URL) + "?" + query).build()) { result ->
            val error = result.error.maybe()?.let { SSCoreAdReportException("The ad report was not sent", it) }
            main.post {
                listener.onSentAdReport(Optional.of(error))
                listener.onClosedAdReportView(this)
            }
        }
    }

    companion object {
        const val REPORT_URL = "https://sscore-report.example/v1/report"
    }
}
