package com.fennoria.pf_timeline.timeline.fetcher

import com.fennoria.core.repository.ListDataMerger
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.Mastodon4jUtil
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.core_fediverse.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagerListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import kotlinx.serialization.json.Json
import mastodon4j.Range
import misskey4j.Page
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Fetches the posts of a Mastodon or Misskey pane (its account's home timeline, or its search) at a
 * pager row, merges them into the list and keeps them in the database, as a Twitter pane does.
 */
class FediverseTimelineFetcher(private val pagerFragmentViewModel: PagerFragmentViewModelImpl) : KoinComponent {
    private val paneInfo = pagerFragmentViewModel.paneInfo
    private val logger = pagerFragmentViewModel.logger
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /** Fetches [count] posts at most at the pager row at [pagerIndex] in [list] (-1: the newer ones atop), for the words [searchText] in a search. */
    fun <T> fetchAndMerge(list: MutableList<ListData>, pagerIndex: Int, searchText: String?, count: Int): MergeResult<T> {
        // Older than the post above the pager row, newer than the one below it
        val above = list.take(pagerIndex.coerceAtLeast(0)).lastOrNull { it.isPost }?.id
        val below = list.drop(pagerIndex + 1).firstOrNull { it.isPost }?.id
        val words = searchText.orEmpty()
        val rows: List<ListData>
        val json: Map<String, String>
        if (paneInfo.serviceType == ServiceType.Mastodon) {
            val client = Mastodon4jUtil.getMastodonClient(paneInfo.accountKey, logger)
            val range = Range(above, below, count)
            val statuses = when {
                paneInfo.type != PaneType.MST_SEARCH -> client.timelines.getHomeTimeline(range)
                words.isEmpty() -> emptyList()
                else -> client.search.searchStatuses(words, range)
            }
            rows = statuses.map(::MstStatusListData)
            json = statuses.associate { it.id to Json.encodeToString(it) }
        } else {
            val misskey = Misskey4jUtil.getMisskeyInstance(paneInfo.accountKey, logger)
            val page = Page(above, below, count)
            val notes = when {
                paneInfo.type != PaneType.MKY_SEARCH -> misskey.notes().timeline(page)
                words.isEmpty() -> emptyList()
                else -> misskey.notes().search(words, page)
            }
            rows = notes.map(::MkyNoteListData)
            json = notes.associate { it.id to Json.encodeToString(it) }
        }
        val result = ListDataMerger.merge<T>(list, rows, pagerIndex, PagerListData().takeIf { rows.size >= count })
        pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
            rawDataRepository.saveRawJson(rowTypeOf(paneInfo.serviceType), json)
            tabDataStore.saveTabRecords(tabId, list.mapNotNull(TabRecord::of))
        }
        logger.dd("fetched [${rows.size}] at [$pagerIndex]: ${result.usedPagerType}, inserted [${result.insertedCount}]")
        return result
    }

    companion object {
        /** The kind of the service's posts in the database. */
        fun rowTypeOf(serviceType: ServiceType) = when (serviceType) {
            ServiceType.Mastodon -> RowType.MST_STATUS
            ServiceType.Misskey -> RowType.MKY_NOTE
            else -> RowType.STATUS
        }

        /** A Mastodon or Misskey post from its JSON in the database. */
        fun parse(rowType: RowType, json: String, factory: MastodonObjectFactory): Any =
            if (rowType == RowType.MST_STATUS) factory.createStatus(json) else Json.decodeFromString<Note>(json)
    }
}
