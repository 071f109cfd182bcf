package jp.obnotia.sscore.adreport

/** An ad report that could not be sent. */
class SSCoreAdReportException(message: String, cause: Throwable? = null) : Exception(message, cause)
