package jp.obnotia.sscore.adreport

import jp.obnotia.sscore.type.Optional

/** The host's part in an ad report: it hears the report view open and close, and gives the ad's values to send. */
interface SSCoreAdReportListener {
    fun onOpenedAdReportView()

    /** The report was sent, or failed with the error. */
    fun onSentAdReport(error: Optional<SSCoreAdReportException>)

    fun getAdditionalParametersForAdReport(): Optional<Map<SSCoreAdditionalParameterKey, String>>

    fun onClosedAdReportView(adReport: SSCoreAdReport)
}
