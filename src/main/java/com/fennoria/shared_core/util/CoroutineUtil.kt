package com.fennoria.shared_core.util

import android.app.Activity
import android.widget.Toast
import twitter4j.TwitterException

object CoroutineUtil {
    /** Shows the error's message, the service's own one where it has one. */
    fun showCommonErrorMessageToastOrDialog(activity: Activity, e: Throwable) {
        val message = (e as? TwitterException)?.errorMessage ?: e.message ?: e.javaClass.simpleName
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
