package com.fennoria.shared_core.repository

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The visibility that a new post of each Mastodon or Misskey account starts with, kept in the app's preferences. */
class InitialVisibilityRepository private constructor() {
    /** [initialVisibility]: the service's value of it ("public"...); [initialVisibilityLocalOnly]: a Misskey note stays on its instance. */
    @Serializable
    data class InitialVisibility(val accountIdWIN: AccountIdWIN, val initialVisibility: String, val initialVisibilityLocalOnly: Boolean)

    /** The accounts' settings; null when none was ever saved. */
    fun load(): List<InitialVisibility>? = PrefUtil.getSharedPreferences().getString(KEY, null)?.let { Json.decodeFromString(it) }

    fun save(list: List<InitialVisibility>) = PrefUtil.getSharedPreferences().edit { putString(KEY, Json.encodeToString(list)) }

    companion object {
        private const val KEY = "InitialVisibility"

        val instance = InitialVisibilityRepository()
    }
}
