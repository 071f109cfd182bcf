/*
 * Keeps the chosen trend place in the shared preferences under three keys.
 */
package com.fennoria.pf_tw.trend.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.pf_tw.trend.domain.UserSelectedPlace
import twitter4j.Location

/** The place whose trends the user chose, kept in the preferences. */
class SelectedPlaceRepository {
    private val prefs get() = PrefUtil.getSharedPreferences()

    /**
     * With nothing saved yet, this gives a null name, woeid -1 and a null country code.
     */
    fun load() = UserSelectedPlace(
        prefs.getString(NAME, null),
        prefs.getInt(WOEID, -1),
        prefs.getString(COUNTRY_CODE, null),
    )

    /**
     * An empty country code is stored as null, so load returns null for it; apply writes in the
     * background.
     */
    fun save(location: Location) {
        prefs.edit()
            .putString(NAME, location.name)
            .putInt(WOEID, location.woeid)
            .putString(COUNTRY_CODE, location.countryCode?.takeIf { it.isNotEmpty() })
            .apply()
    }

    private companion object {
        const val NAME = "TrendPlaceName"
        const val WOEID = "TrendPlaceWoeid"
        const val COUNTRY_CODE = "TrendPlaceCountryCode"
    }
}
