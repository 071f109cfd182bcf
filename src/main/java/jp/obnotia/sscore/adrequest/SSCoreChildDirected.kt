package jp.obnotia.sscore.adrequest

/** Whether the request is to be treated as directed at children. */
enum class SSCoreChildDirected { YES, NO, UNKNOWN }
