/*
 * Opens the package-named "_preferences" file through the Context that Koin supplies, on every
 * call, so Koin must be started before any call.
 */
package com.fennoria.common.util

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The app's default preferences. */
object PrefUtil : KoinComponent {
    fun getSharedPreferences(): SharedPreferences {
        val context = get<Context>()
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
