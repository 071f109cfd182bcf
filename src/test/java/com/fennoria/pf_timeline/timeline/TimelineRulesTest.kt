/*
 * Tests the timeline's data rules without a screen. ListDataMerger merges fetched posts into a row
 * list with pager rows, and RestorePositionDetector finds where to scroll. A tab's rows are saved
 * and reloaded through TabDataStore and RawDataRepository, then rebuilt into rows by the
 * converter. MisskeyIdConverter maps Misskey ids to numbers and back. Posts are parsed from a
 * small JSON through twitter4j, so each carries only an id, text, date and user.
 */
package com.fennoria.pf_timeline.timeline

import com.fennoria.Host
import com.fennoria.core.repository.ListDataMerger
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.AppDatabase
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRecordToListDataConverter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagerListData
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.pf_core.RestorePositionDetector
import com.fennoria.pf_timeline.util.DBLoaderUtil
import com.fennoria.shared_core.util.UsedPagerType
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import twitter4j.TwitterObjectFactory

@RunWith(RobolectricTestRunner::class)
class TimelineRulesTest {
    private val logger = MyLogger()

    init {
        // twitter4j reads its settings once: the stand-in's, before it parses a post
        Host()
    }

    /**
     * Minimal tweet JSON in which the text reuses the id, so rows can be identified by id alone.
     */
    private fun json(id: Long) = """{"id":$id,"text":"post $id","created_at":"Mon Jan 01 00:00:00 +0000 2024","user":{"id":1,"screen_name":"bob"}}"""

    private fun post(id: Long) = StatusListData(TwitterObjectFactory.createStatus(json(id)))

    /**
     * Reduces rows to ids and writes every pager row as "pager", so gap and end positions stay
     * visible.
     */
    private fun ids(list: List<ListData>) = list.map { if (it is PagerListData) "pager" else it.id }

    @Test
    fun newPostsGoAtopWithAGapRowWhenMoreMayLieBetween() {
        val list = mutableListOf<ListData>(post(5), post(4), PagerListData())
        // Index -1 merges at the top, and the last argument is the pager row placed after the new
        // posts as a gap. 5 is already listed, so only 9 and 8 are new.
        val r = ListDataMerger.merge<Any>(list, listOf(post(9), post(8), post(5)), -1, PagerListData())
        assertEquals(listOf("9", "8", "pager", "5", "4", "pager"), ids(list))
        // insertedCount counts the two posts, while lastInsertedItemIndex 2 reaches the gap row
        // after them.
        assertEquals(listOf(UsedPagerType.InitialOrFollowing, 0, 2, 2), listOf(r.usedPagerType, r.insertStartIndex, r.lastInsertedItemIndex, r.insertedCount))
    }

    @Test
    fun aGapRowAndTheEndRowGiveWayToTheirPosts() {
        val list = mutableListOf<ListData>(post(9), PagerListData(), post(5), PagerListData())
        // Index 1 is the gap pager. With null passed, 7 and 6 replace it and no gap row is left
        // before 5.
        val gap = ListDataMerger.merge<Any>(list, listOf(post(7), post(6)), 1, null)
        assertEquals(listOf("9", "7", "6", "5", "pager"), ids(list))
        assertEquals(listOf(UsedPagerType.Gap, 1, 3), listOf(gap.usedPagerType, gap.insertStartIndex, gap.lastInsertedItemIndex))
        // Index 4 is the end pager: 3 takes its place and the PagerListData passed becomes the new
        // end row.
        val end = ListDataMerger.merge<Any>(list, listOf(post(3)), 4, PagerListData())
        assertEquals(listOf("9", "7", "6", "5", "3", "pager"), ids(list))
        assertEquals(UsedPagerType.Previous, end.usedPagerType)
    }

    @Test
    fun theScrollPositionFindsThePostOrTheNewestOlderOne() {
        val list = listOf(PagerListData(), post(9), post(7), post(5))
        // The index counts the pager at 0. 7 sits at index 2. 6 is absent, so the newest older
        // post, 5, at index 3 is chosen. Nothing is older than 4, which gives -1.
        assertEquals(2, RestorePositionDetector.findRestorePosition(list, "7", logger))
        assertEquals(3, RestorePositionDetector.findRestorePosition(list, "6", logger))
        assertEquals(-1, RestorePositionDetector.findRestorePosition(list, "4", logger))
    }

    @Test
    fun aTabKeepsItsRowsAndUnreadPositionAndPostsNotLoadedBecomeOnePager() {
        // A fresh AppDatabase on the Robolectric application, used directly instead of through
        // Koin.
        val db = AppDatabase(RuntimeEnvironment.getApplication())
        val tabs = TabDataStore(logger, db)
        val tab = tabs.getTabIdOrCreate("tw_home/1@twitter.com/")
        // The same key returns the same tab id, so the tab is created only once.
        assertEquals(tab, tabs.getTabIdOrCreate("tw_home/1@twitter.com/"))
        // TabRecord.of turns each row into a record, and mapNotNull drops any row that yields
        // none.
        tabs.saveTabRecords(tab, listOf(post(9), post(8), post(7), PagerListData()).mapNotNull(TabRecord::of))
        tabs.setAccountTabUnreadDataId(tab, 8)
        // Only 9 and 7 get raw JSON, so 8 has a record but no post data.
        RawDataRepository(logger, db).saveRawJson(RowType.STATUS, mapOf("9" to json(9), "7" to json(7)))
        val records = tabs.loadTabRecords(tab)
        val loaded = AnyStatusMap()
        // Takes the ids of the first two records starting at index 0.
        val ids = DBLoaderUtil.getDidOfFirstNItem(records, 0, 2)
        assertEquals(listOf("9", "8"), ids)
        RawDataRepository(logger, db).loadRawJsonList(RowType.STATUS, ids) { id, json -> loaded[id] = TwitterObjectFactory.createStatus(json) }
        val rows = mutableListOf<ListData>()
        val idSet = mutableSetOf<String>()
        // Only 9 was loaded, because 7 lay beyond the two ids asked for. The converter keeps 9 as
        // a post and folds 8, 7 and the saved pager into one pager row, and only 9 goes into
        // idSet.
        TabRecordToListDataConverter().convert(records, rows, idSet, loaded)
        assertEquals(listOf("9", "pager"), ids(rows))
        assertEquals(setOf("9"), idSet)
        // The unread position set earlier reads back as 8.
        assertEquals(8L, tabs.getUnreadDataId(tab))
    }

    @Test
    fun aMisskeyIdIsKeptAsANumberAndFoundAgainAmongItsTabsRows() {
        // This time TabDataStore comes from Koin, with the logger passed as its parameter.
        val tabs = KoinJavaComponent.get<TabDataStore>(TabDataStore::class.java, null) { parametersOf(logger) }
        val tab = tabs.getTabIdOrCreate("mky_home/9f00000000@misskey.example/")
        tabs.saveTabRecords(tab, listOf("9f3k2m1a0b", "9f3k2m1a0c").map { TabRecord(DataId(it), RowType.MKY_NOTE) })
        val converter = MisskeyIdConverter(logger)
        // Turning a Misskey id into a number and looking that number up among the tab's rows gives
        // back the same id.
        assertEquals("9f3k2m1a0c", converter.lookupMisskeyIdFromLongId(tab, converter.misskeyIdToLongId("9f3k2m1a0c")))
        // An id that is no Misskey id is kept as 0, which no row has
        assertEquals(0L, converter.misskeyIdToLongId("not-an-id"))
        // Looking up 0 yields an empty string instead of throwing.
        assertEquals("", converter.lookupMisskeyIdFromLongId(tab, 0))
    }
}
