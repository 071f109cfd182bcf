package jp.obnotia.sscore.adreport

/** An ad report button that could not be set up. */
class SSCoreAdReportConfigException(message: String) : Exception(message)
