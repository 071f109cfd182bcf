/*
 * Checks how DBConfig chooses the raw data store type from shared preferences. A stored int under
 * "RawDataStoreType" wins. The older boolean "UseRawDataStoreRealm" is read only when that key is
 * absent. The prefs getter fetches the preferences again on every access.
 */
package com.fennoria.db_api

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DBConfigTest {
    private val prefs get() = PrefUtil.getSharedPreferences()

    @Test
    fun aNewInstallStartsOnRealmAndKeepsIt() {
        // The app's start has loaded it
        assertEquals(RawDataStoreType.Realm, DBConfig.rawDataStoreType)
        // The default of -1 makes a missing key fail this check, which proves the type was written
        // back and not just defaulted in memory.
        assertEquals(RawDataStoreType.Realm.rawValue, prefs.getInt("RawDataStoreType", -1))
    }

    @Test
    fun theOldSQLiteFlagMigratesOnceAndASavedTypeStays() {
        prefs.edit { remove("RawDataStoreType"); putBoolean("UseRawDataStoreRealm", false) }
        DBConfig.load()
        assertEquals(RawDataStoreType.SQLite, DBConfig.rawDataStoreType)
        // Flipping the old flag after migrating changes nothing, because the type saved by the
        // first load now takes precedence.
        prefs.edit { putBoolean("UseRawDataStoreRealm", true) }
        DBConfig.load()
        assertEquals(RawDataStoreType.SQLite, DBConfig.rawDataStoreType)
    }
}
