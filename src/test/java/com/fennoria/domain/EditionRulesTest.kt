/*
 * Pins the per-edition rules as plain data: which EditionType entries report support for each
 * service, which FennoRiaEdition entries count as free, and how RawDataStoreType.fromInt maps
 * stored numbers. The lists are compared in entries order, so reordering an enum also breaks these
 * checks.
 */
package com.fennoria.domain

import com.fennoria.db_api.RawDataStoreType
import com.fennoria.shared_api.FennoRiaEdition
import org.junit.Assert.assertEquals
import org.junit.Test

class EditionRulesTest {
    @Test
    fun servicesEachEditionSupports() {
        val twitter = EditionType.entries.filter { it.hasTwitterSupport }
        val fediverse = EditionType.entries.filter { it.hasFediverseSupport }
        assertEquals(listOf(EditionType.Full, EditionType.Light, EditionType.ついぺんリサーチ), twitter)
        assertEquals(listOf(EditionType.Full, EditionType.ぞーぺん), fediverse)
        // Bluesky support must match fediverse support edition for edition.
        assertEquals(fediverse, EditionType.entries.filter { it.hasBlueskySupport })
        assertEquals(listOf(EditionType.たいぺん), EditionType.entries.filter { it.hasタイッツーSupport })
    }

    @Test
    fun onlyTheFreeEditionsAreFree() {
        assertEquals(
            listOf(FennoRiaEdition.FreeNoSubscription, FennoRiaEdition.FreeWithSubscription),
            FennoRiaEdition.entries.filter { it.isFreeEdition },
        )
    }

    @Test
    fun anUnknownStoreNumberIsUnknown() {
        // 2 maps to Realm, while 3 has no entry and yields Unknown instead of throwing.
        assertEquals(RawDataStoreType.Realm, RawDataStoreType.fromInt(2))
        assertEquals(RawDataStoreType.Unknown, RawDataStoreType.fromInt(3))
    }
}
