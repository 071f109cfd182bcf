package jp.obnotia.sscore.cloudconfig

/** The cloud config could not be loaded or read. */
class SSCoreCloudConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)
