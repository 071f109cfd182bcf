package com.fennoria.shared_core

import com.fennoria.common.util.PrefUtil

/** The user's own Twitter consumer key, set in the settings; with it, login takes a PIN. */
object CustomConsumerKeyUtil {
    const val KEY_CONSUMER_KEY = "CustomConsumerKey"
    const val KEY_CONSUMER_SECRET = "CustomConsumerSecret"

    fun isCustomConsumerKeyAvailable(): Boolean {
        val prefs = PrefUtil.getSharedPreferences()
        return !prefs.getString(KEY_CONSUMER_KEY, null).isNullOrEmpty() && !prefs.getString(KEY_CONSUMER_SECRET, null).isNullOrEmpty()
    }
}
