package jp.obnotia.sscore.userconsent

/** The user's consent to personalised ads, as the host app sets it. */
enum class SSCoreUserConsentStatus { UNKNOWN, ACCEPTED, DENIED }
