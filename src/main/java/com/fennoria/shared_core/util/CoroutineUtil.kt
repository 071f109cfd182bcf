package com.fennoria.shared_core.util

import android.app.Activity
import android.widget.Toast
import com.fennoria.domain.Stats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

object CoroutineUtil {
    /** Shows the error's message, the service's own one where it has one. */
    fun showCommonErrorMessageToastOrDialog(activity: Activity, e: Throwable) {
        val message = (e as? TwitterException)?.errorMessage ?: e.message ?: e.javaClass.simpleName
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /** Runs [block] on the network's threads, as a use of a network connection. */
    suspend fun <T> withNetworkContext(block: suspend CoroutineScope.() -> T): T =
        Stats.useNetworkConnection { withContext(Dispatchers.IO, block) }
}
