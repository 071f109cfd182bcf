/*
 * Both lookups read the key pair whose presence CustomConsumerKeyUtil checks. getConsumerSecret
 * finds the secret by comparing the given key with the stored custom key, so a key from either
 * source gets its matching secret.
 */
package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.CustomConsumerKeyUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The Twitter consumer key in use: the user's own when set, else the app's. */
object SharedTwitterConsumerKeyUtil : KoinComponent {
    /**
     * The stored key is used only when both the key and the secret are non-empty; otherwise the
     * app's string resource is used.
     */
    fun getCurrentConsumerKey(): String =
        if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable()) {
            PrefUtil.getSharedPreferences().getString(CustomConsumerKeyUtil.KEY_CONSUMER_KEY, null)!!
        } else {
            get<Context>().getString(R.string.twitter_consumer_key)
        }

    fun getConsumerSecret(consumerKey: String): String {
        val prefs = PrefUtil.getSharedPreferences()
        // Matching is by value alone: a key equal to the stored custom key gets the stored secret,
        // and any other key gets the app's secret.
        return if (consumerKey == prefs.getString(CustomConsumerKeyUtil.KEY_CONSUMER_KEY, null)) {
            prefs.getString(CustomConsumerKeyUtil.KEY_CONSUMER_SECRET, null)!!
        } else {
            get<Context>().getString(R.string.twitter_consumer_secret)
        }
    }
}
