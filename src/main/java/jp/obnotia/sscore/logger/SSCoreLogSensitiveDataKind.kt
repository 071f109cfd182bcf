package jp.obnotia.sscore.logger

/** Kinds of sensitive data that a log message may hold. */
enum class SSCoreLogSensitiveDataKind { URL }
