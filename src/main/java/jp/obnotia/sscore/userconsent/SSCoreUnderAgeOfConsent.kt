package jp.obnotia.sscore.userconsent

/** Whether the user is under the age of consent, as the host app knows it. */
enum class SSCoreUnderAgeOfConsent { UNKNOWN, CHILD_APPROPRIATE, NOT_CHILD_APPROPRIATE }
