package com.fennoria.pf_timeline.timeline

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.core.repository.ListDataMerger
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.db_api.listdata.PagerListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_timeline.timeline.loader.DBLoaderDelegate
import com.fennoria.pf_timeline.util.MMConversationUtil
import com.fennoria.pf_timeline.util.TimelineFragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status
import twitter4j.TwitterObjectFactory
import java.util.LinkedList
import java.util.concurrent.CancellationException

/**
 * A timeline pane of the deck (home, search, conversation, a user's tweets, a list) for its account:
 * shows its rows from the database first, then fetches: pull-to-refresh the newer posts, a pager
 * row the older ones or a gap's, a conversation's row the post replied to.
 */
class TimelineFragment : PagerFragmentImpl(), SearchTimelineFragmentInterface {
    private val pane: PaneInfo by lazy { Json.decodeFromString<PaneInfo>(requireArguments().getString(PANE_INFO_JSON)!!) }
    val viewModel: TimelineFragmentViewModelImpl by viewModel { parametersOf(pane) }
    override val pagerFragmentViewModel get() = viewModel.pagerFragmentViewModel
    override val logger get() = viewModel.logger
    override val searchText get() = paneInfo.param.searchName
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val sharedDelegate by lazy { SharedTimelineFragmentDelegate(this, viewModel) }
    private var adapter: TimelineAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTimelineBinding.inflate(inflater, container, false)
        val adapter = TimelineAdapter(viewModel.mStatusList, ::onRowClick).also { adapter = it }
        binding.list.layoutManager = LinearLayoutManager(context)
        binding.list.adapter = adapter
        if (TPConfig.enableFastScroll.value) binding.fastScroller.setRecyclerView(binding.list)
        binding.refresh.setOnRefreshListener(this)
        mSwipeRefreshLayout = binding.refresh
        mRecyclerViewPresenter = RecyclerViewPresenter(binding.list, viewModel.mStatusList, logger)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.listDataChanged.observe(viewLifecycleOwner) { adapter?.notifyDataSetChanged() }
        sharedDelegate.startInitialDBLoader(viewModel.dbLoadState, ::startDBLoader)
    }

    override fun onPause() {
        super.onPause()
        sharedDelegate.onPauseLogic()
    }

    override fun onStop() {
        super.onStop()
        sharedDelegate.onStopLogic()
    }

    override fun onDestroyView() {
        sharedDelegate.onDestroyLogic()
        TimelineFragmentUtil.unregisterFastScroller(adapter, view, logger)
        adapter = null
        mSwipeRefreshLayout = null
        super.onDestroyView()
    }

    /** Shows the pane's rows from the database, at the unread position kept there; fetches when there are none. */
    private fun startDBLoader() {
        val loader = DBLoaderDelegate(viewModel, mainActivityViewModel, this)
        viewLifecycleOwner.lifecycleScope.launch {
            loader.execute {
                val tabId = pagerFragmentViewModel.tabIdOrCreate
                val anyStatusMap = AnyStatusMap()
                val records = if (tabId == null) emptyList() else loader.load {
                    loader.loadUnreadDataId(tabId)
                    tabDataStore.loadTabRecords(tabId).also { records ->
                        loader.loadRawRecords(records, records.size, RowType.STATUS) { id, json ->
                            anyStatusMap[id] = TwitterObjectFactory.createStatus(json)
                        }
                    }
                }
                if (loader.restoreDBLoadStateIfAccountIdChanged()) return@execute false
                if (records.isEmpty()) {
                    loader.startInitialFetcher()
                } else {
                    logger.dd("rows from the database [${records.size} records, ${anyStatusMap.size} posts]")
                    loader.reflectToTimeline(records, anyStatusMap)
                    loader.restoreInitialPosition()
                    loader.startNewDataFetcher()
                }
                true
            }
        }
    }

    /** Fetches the newer posts when the last fetch is long past (not after a load from the database). */
    override fun onActivatedOnViewPagerCompat() {
        if (sharedDelegate.startInitialDBLoaderIfNotLoadedYet(::startDBLoader)) return
        if (pagerFragmentViewModel.elapsedSecSinceLastLoaded >= AUTO_RELOAD_SEC) {
            setSwipeRefreshLayoutRefreshing(true)
            onRefresh()
        }
    }

    override fun onRefresh() {
        if (sharedDelegate.isNeedRetry()) return
        fetch(-1)
    }

    private fun onRowClick(position: Int) {
        val row = viewModel.mStatusList.getOrNull(position) ?: return
        when (row) {
            is PagerListData, is OneStatusLoaderListData -> if (!row.pagerLoading && !pagerFragmentViewModel.isCurrentJobRunning()) {
                row.pagerLoading = true
                viewModel.notifyListDataChanged()
                fetch(position)
            }
            is FunctionButtonListData -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_SEARCH_URL + Uri.encode(searchText.orEmpty()))))
        }
    }

    /** Fetches at the pager row [pagerIndex] (-1: the newer posts atop the list) and shows them, keeping the scroll position. */
    private fun fetch(pagerIndex: Int) {
        val type = viewModel.mStatusList.getOrNull(pagerIndex)?.type ?: ListData.Type.TW_PAGER
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                SimpleFetcherDelegate<Status>(this@TimelineFragment).fetchAsync(ScrollPosType.Keep, type) { fetchAndMerge(it, pagerIndex) }
                if (paneInfo.type == PaneType.TW_CONVERSATION) MMConversationUtil.dumpStatusList("fetched", this@TimelineFragment)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                activity?.let { CoroutineUtil.showCommonErrorMessageToastOrDialog(it, e) }
            } finally {
                setSwipeRefreshLayoutRefreshing(false)
                viewModel.notifyListDataChanged()
            }
        }
    }

    /** Fetches the posts of the pager row at [pagerIndex] in [list], merges them in and keeps them in the database. */
    private fun fetchAndMerge(list: LinkedList<ListData>, pagerIndex: Int): MergeResult<Status> {
        list.removeAll { it is DummySpacerListData }
        val twitter = Twitter4JUtil.getTwitterInstance(paneInfo.accountKey.accountId)
        val above = list.take(pagerIndex.coerceAtLeast(0)).lastOrNull { it is StatusListData }?.id?.toLong()
        val below = list.drop(pagerIndex + 1).firstOrNull { it is StatusListData }?.id?.toLong()
        val paging = Paging(1, COUNT)
        below?.let { paging.sinceId = it }
        above?.let { paging.maxId = it - 1 }
        val json = mutableMapOf<String, String>()
        fun List<Status>.kept() = onEach { json[it.id.toString()] = TwitterObjectFactory.getRawJSON(it) }
        var more: ListData? = null
        val statuses = when (paneInfo.type) {
            PaneType.TW_SEARCH -> if (searchText.isNullOrEmpty()) emptyList() else twitter.search(
                Query(searchText).count(COUNT).sinceId(below ?: -1).maxId(above?.minus(1) ?: -1),
            ).tweets.kept()
            PaneType.TW_LIST -> twitter.getUserListStatuses(paneInfo.param.listIdAsString!!.toLong(), paging).kept()
            PaneType.TW_USER_TWEET -> (paneInfo.param.ids.firstOrNull()?.let { twitter.getUserTimeline(it, paging) } ?: twitter.getUserTimeline(paging)).kept()
            PaneType.TW_CONVERSATION -> {
                val from = (list.getOrNull(pagerIndex) as? OneStatusLoaderListData)?.inReplyToStatusId
                    ?: paneInfo.param.ids.first().toLong().takeIf { list.isEmpty() }
                val chain = mutableListOf<Status>()
                var id = from ?: -1
                while (id > 0 && chain.size < CONVERSATION_COUNT) {
                    chain += listOf(twitter.showStatus(id)).kept()
                    id = chain.last().inReplyToStatusId
                }
                if (id > 0) more = OneStatusLoaderListData(id)
                // The replies to the post go above it
                val post = chain.firstOrNull()?.takeIf { list.isEmpty() && paneInfo.param.autoSearchReplyTweets }
                val replies = post?.let { twitter.search(Query("to:" + it.user.screenName).sinceId(it.id).count(COUNT)).tweets }
                replies.orEmpty().filter { it.inReplyToStatusId == post?.id }.kept() + chain
            }
            else -> twitter.getHomeTimeline(paging).kept()
        }
        if (paneInfo.type != PaneType.TW_CONVERSATION && statuses.size >= COUNT) {
            more = PagerListData(if (paneInfo.type == PaneType.TW_SEARCH) ListData.Type.TW_SEARCH_NEXT_QUERY else ListData.Type.TW_PAGER)
        }
        val result = ListDataMerger.merge<Status>(list, statuses.map { StatusListData(it) }, pagerIndex, more)
        pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
            rawDataRepository.saveRawJson(RowType.STATUS, json)
            tabDataStore.saveTabRecords(tabId, list.mapNotNull(TabRecord::of))
        }
        logger.dd("fetched [${statuses.size}] at [$pagerIndex]: ${result.usedPagerType}, inserted [${result.insertedCount}]")
        return result
    }

    companion object {
        private const val PANE_INFO_JSON = "PANE_INFO_JSON"
        const val COUNT = 20
        private const val CONVERSATION_COUNT = 5
        private const val AUTO_RELOAD_SEC = 60
        private const val OFFICIAL_SEARCH_URL = "https://twitter.com/search?q="

        fun newInstance(paneInfo: PaneInfo) = TimelineFragment().apply {
            arguments = bundleOf(PANE_INFO_JSON to Json.encodeToString(paneInfo))
        }
    }
}
