package jp.obnotia.sscore.userconsent

import jp.obnotia.sscore.adrequest.SSCoreChildDirected

/** The host app's privacy settings, when it has them: they go before those given with a load. */
interface SSCorePrivacySettingsProviding {
    val childDirected: SSCoreChildDirected?
    val underAgeOfConsent: SSCoreUnderAgeOfConsent?
}
