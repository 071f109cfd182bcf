package com.fennoria.common

import jp.quasatro.util.MyLogger

/**
 * Stand-in for the app's analytics (Firebase Analytics is not rebuilt here): each event is only
 * logged.
 */
class FirebaseAnalyticsCompat {
    private val logger = MyLogger("[Analytics]: ")

    fun login(method: String) {
        logger.ii("login: $method")
    }

    fun selectItem(item: String) {
        logger.ii("select_item: $item")
    }
}
