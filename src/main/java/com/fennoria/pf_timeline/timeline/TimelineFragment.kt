/*
 * Shows one deck pane's timeline for its account and keeps it in step with the service and the
 * database. The fragment is built by newInstance from the pane as JSON plus its search words, and
 * it shares viewModel.mStatusList with its adapter and RecyclerViewPresenter, so every change to
 * the rows must be followed by a notify call from the view model. When the view is made, the
 * shared delegate starts the database load, which shows the stored rows and then fetches the newer
 * posts, or fetches at once when nothing is stored. Pull-to-refresh, reloads and taps on pager
 * rows all go through fetch, which runs fetchAndMerge. fetchAndMerge asks Twitter, or the
 * Fediverse fetcher, for the posts between the neighbouring rows, merges them into the list and
 * saves the raw JSON and the tab's records.
 */
package com.fennoria.pf_timeline.timeline

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.fennoria.R
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TranslationTarget
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.MediaUrlPresenterTwitterWrapper
import com.fennoria.pf_core.MediaUrlPresenterMastodonWrapper
import com.fennoria.pf_core.MediaUrlPresenterMisskeyWrapper
import com.fennoria.core_fediverse.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.pf_timeline.presenter.SearchFragmentDelegate
import com.fennoria.pf_timeline.presenter.ShowCommonDebugMenuPresenter
import com.fennoria.pf_timeline.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.pf_timeline.usecase.ComposeTweetOrTootUseCase
import com.fennoria.pf_timeline.usecase.FirstRTOnlyModeDelegate
import com.fennoria.pf_timeline.usecase.ForceReloadUseCase
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.MediaUrlDispatcher
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.core.repository.ListDataMerger
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.QueryListData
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
import com.fennoria.domain.ServiceType
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.pf_api.SearchTimelineFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_timeline.timeline.fetcher.FediverseTimelineFetcher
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
 * A timeline pane of the deck (home, search, conversation, a user's tweets, a list; a Mastodon or
 * Misskey account's home and search) for its account:
 * shows its rows from the database first, then fetches: pull-to-refresh the newer posts, a pager
 * row the older ones or a gap's, a conversation's row the post replied to.
 */
class TimelineFragment : PagerFragmentImpl(), SearchTimelineFragmentInterface {
    private val pane: PaneInfo by lazy {
        // The search words come from their own argument and overwrite the ones decoded from the
        // JSON; requireArguments and the !! throw when the fragment was not made through
        // newInstance.
        Json.decodeFromString<PaneInfo>(requireArguments().getString(PANE_INFO_JSON)!!).also { it.param.searchName = requireArguments().getString(SEARCH_NAME) }
    }
    /**
     * The view model is created with the decoded pane as its parameter, so the first use of
     * viewModel is also the first decoding of the arguments.
     */
    val viewModel: TimelineFragmentViewModelImpl by viewModel { parametersOf(pane) }
    override val pagerFragmentViewModel get() = viewModel.pagerFragmentViewModel
    override val logger get() = viewModel.logger
    /**
     * This reads the words of the view model's pane (paneInfo goes through
     * pagerFragmentViewModel), not of the local pane property.
     */
    override val searchText get() = paneInfo.param.searchName
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val sharedDelegate by lazy { SharedTimelineFragmentDelegate(this, viewModel) }
    /**
     * The adapter is tied to the view: onDestroyView clears it, so every use outside onCreateView
     * goes through a safe call.
     */
    private var adapter: TimelineAdapter? = null
    val activityProvider: ActivityProvider by inject()

    /** The settings screen that the translation notice opens, the translation app, the post screen of a reply: their results are not read. */
    val translationConfigLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    /**
     * These launchers are registered as fields, so registration happens while the fragment is
     * constructed, before it is started, which AndroidX requires.
     */
    val googleTranslateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    private val replyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    private val searchDelegate by lazy { SearchFragmentDelegate(this) }
    /**
     * The mode is loaded from storage once, when the delegate is first used, for example when the
     * command menu first builds its label.
     */
    private val firstRTOnlyModeDelegate by lazy { FirstRTOnlyModeDelegate(viewModel).apply { loadFirstRTOnlyMode() } }
    private val composeUseCase by lazy { ComposeTweetOrTootUseCase(this) }
    private val inlineTranslationPresenter by lazy { InlineTranslationPresenter(this) }
    /**
     * The single dialog that showProgress creates, updates and dismisses as progressMessage
     * changes.
     */
    private var progressDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTimelineBinding.inflate(inflater, container, false)
        // The adapter reads viewModel.mStatusList directly, so it sees each change made to that
        // list, but it redraws only after notifyDataSetChanged or notifyItemChanged.
        val adapter = TimelineAdapter(viewModel.mStatusList, ::onRowClick, ::onRowLongClick, ::onMediaClick, viewModel::translatedText).also { adapter = it }
        binding.list.layoutManager = LinearLayoutManager(context)
        binding.list.adapter = adapter
        if (TPConfig.enableFastScroll.value) binding.fastScroller.setRecyclerView(binding.list)
        // The fragment is itself the refresh listener, so a pull calls onRefresh.
        binding.refresh.setOnRefreshListener(this)
        mSwipeRefreshLayout = binding.refresh
        // The presenter keeps the same row list, so a scroll position can be restored by a post's
        // id after a merge.
        mRecyclerViewPresenter = RecyclerViewPresenter(binding.list, viewModel.mStatusList, logger)
        binding.floatingCommandButton.show(TPIcons.commandButton, ::showCommandMenu)
        // Search panes get the search bar and the hashtag button, and a user's-tweets pane with a
        // screen name gets the reply button; every other pane shows neither.
        when (paneInfo.type) {
            in SEARCH_TYPES -> {
                searchDelegate.onCreateView(binding)
                searchDelegate.clearUndoButtonPresenter.setup(binding)
                searchDelegate.prepareDoubleQuoteButton()
                searchDelegate.setupOpenCloseSearchAreaButton()
                searchDelegate.setupSearchButton(searchDelegate::changeSearchKeyword)
                searchDelegate.setupSearchEditListeners(searchDelegate::changeSearchKeyword)
                searchDelegate.setupSearchEditCursorKeysAndKeyword()
                // The hashtag button composes a post holding the search words, and it does nothing
                // when there are none.
                binding.hashtagButton.show(TPIcons.hashtagButton) { searchText?.let { composeUseCase.composeTweetOrToot(it) } }
            }
            PaneType.TW_USER_TWEET -> paneInfo.param.screenName?.let { name ->
                binding.userMenuButton.show(TPIcons.userMenuButton) { composeUseCase.replyTweet(ScreenName(name), replyLauncher) }
            }
            else -> {}
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // All observers are bound to the view's lifecycle, so they stop with the view and are
        // attached again when it is recreated; listDataChanged redraws every row, while
        // rowsChanged redraws only the positions it lists.
        viewModel.listDataChanged.observe(viewLifecycleOwner) { adapter?.notifyDataSetChanged() }
        viewModel.rowsChanged.observe(viewLifecycleOwner) { it.forEach { p -> adapter?.notifyItemChanged(p) } }
        viewModel.reloadEvent.observe(viewLifecycleOwner) { doReload() }
        pagerFragmentViewModel.doForceReloadEvent.observe(viewLifecycleOwner) { ForceReloadUseCase(this).start() }
        pagerFragmentViewModel.progressMessage.observe(viewLifecycleOwner, ::showProgress)
        if (paneInfo.type in SEARCH_TYPES) {
            // A new search pane opens its bar with the keyboard; one with words shows its rows, which the database loader brings
            if (searchText.isNullOrEmpty()) searchDelegate.showKeyboardOrStartSearchForSearchActivity() else searchDelegate.hideSoftKeyboardIfKeywordPresents()
        }
        // The view model's load state is handed over together with the loader;
        // onActivatedOnViewPagerCompat later asks the same delegate again through
        // startInitialDBLoaderIfNotLoadedYet.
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
        // The delegate runs first, and the fast scroller is unregistered while the adapter and
        // view still exist; only then are the adapter and the refresh layout cleared.
        sharedDelegate.onDestroyLogic()
        TimelineFragmentUtil.unregisterFastScroller(adapter, view, logger)
        adapter = null
        mSwipeRefreshLayout = null
        super.onDestroyView()
    }

    /** Shows the pane's rows from the database, at the unread position kept there; fetches when there are none. */
    private fun startDBLoader() {
        val loader = DBLoaderDelegate(viewModel, mainActivityViewModel, this)
        // The load runs in the view's scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            loader.execute {
                val tabId = pagerFragmentViewModel.tabIdOrCreate
                val anyStatusMap = AnyStatusMap()
                // A pane with no tab in the database has no stored rows, so the empty result leads
                // straight to the first fetch.
                val records = if (tabId == null) emptyList() else loader.load {
                    loader.loadUnreadDataId(tabId)
                    tabDataStore.loadTabRecords(tabId).also { records ->
                        val rowType = FediverseTimelineFetcher.rowTypeOf(paneInfo.serviceType)
                        val factory = MastodonObjectFactory(logger)
                        // Each record's raw JSON becomes a post in anyStatusMap under its id: a
                        // Twitter status for RowType.STATUS, otherwise a post parsed by the
                        // Fediverse fetcher.
                        loader.loadRawRecords(records, records.size, rowType) { id, json ->
                            anyStatusMap[id] = if (rowType == RowType.STATUS) TwitterObjectFactory.createStatus(json) else FediverseTimelineFetcher.parse(rowType, json, factory)
                        }
                    }
                }
                // When this reports that the account changed, the block ends with false and
                // neither shows nor fetches anything.
                if (loader.restoreDBLoadStateIfAccountIdChanged()) return@execute false
                // With no records the pane fetches from scratch; otherwise it shows the stored
                // rows, returns to the kept position and only then fetches what is newer.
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
        // When this call starts the database load, no refresh is added here, because that load
        // fetches by itself.
        if (sharedDelegate.startInitialDBLoaderIfNotLoadedYet(::startDBLoader)) return
        // For example, a pane last fetched 75 seconds ago (75 ≥ 60) shows the spinner and
        // refreshes, while one fetched 30 seconds ago does not; a pane never fetched has
        // mLastLoadedTime 0, which makes the elapsed time huge.
        if (pagerFragmentViewModel.elapsedSecSinceLastLoaded >= AUTO_RELOAD_SEC) {
            setSwipeRefreshLayoutRefreshing(true)
            onRefresh()
        }
    }

    override fun onRefresh() {
        // When the shared delegate reports that a retry is needed, no fetch is started from here.
        if (sharedDelegate.isNeedRetry()) return
        fetch(-1)
    }

    /** Fetches the newer posts, as a pull does. */
    fun doReload() {
        if (sharedDelegate.isNeedRetry()) return
        setSwipeRefreshLayoutRefreshing(true)
        fetch(-1)
    }

    override fun doCancelTask() = sharedDelegate.doCancelTask()

    /** Forgets what the pane keeps of the service's answers beside its rows: the posts' translations. */
    fun clearServiceCache() {
        // The translations are kept per engine in three maps, and all of them are emptied
        // together.
        listOf(viewModel.translatedTextByGoogleCloudMap, viewModel.translatedTextByDeepLMap, viewModel.translatedTextByMLKitMap).forEach { it.clear() }
    }

    private fun ImageButton.show(icon: IconWithColor, action: () -> Unit) {
        visibility = View.VISIBLE
        setImageDrawable(icon.toDrawable(context, IconSize(32)))
        setOnClickListener { action() }
    }

    private fun showProgress(message: String?) {
        if (message == null) {
            progressDialog?.dismiss()
            progressDialog = null
        } else {
            // An open dialog only takes the new message; otherwise a dialog that cannot be
            // cancelled is built and shown, and a null message dismisses it.
            progressDialog?.setMessage(message) ?: run { progressDialog = AlertDialog.Builder(requireContext()).setMessage(message).setCancelable(false).show() }
        }
    }

    /** The pane's commands: compose, force reload, the first-RT-only mode. */
    private fun showCommandMenu() {
        val builder = createIconAlertDialogBuilderFromIconProvider(requireActivity())
        builder.addMenu(MenuIcon(TPIcons.compose), getString(R.string.timeline_compose)) { composeUseCase.composeTweetOrToot() }
        builder.addMenu(MenuIcon(TPIcons.reload), getString(R.string.timeline_force_reload)) { ForceReloadUseCase(this).start() }
        // The label names what a tap will do: the off label while the mode is on, the on label
        // while it is off.
        val firstRTOnly = if (firstRTOnlyModeDelegate.mShowFirstRTOnlyMode) R.string.timeline_first_rt_only_off else R.string.timeline_first_rt_only_on
        builder.addMenu(MenuIcon(TPIcons.retweet), getString(firstRTOnly)) { firstRTOnlyModeDelegate.toggleFirstRTOnlyMode() }
        builder.show()
    }

    /** A post's commands: reply to its user, translate it here or in the translation app. */
    private fun showPostMenu(position: Int, status: Status) {
        val text = status.urlEntities.fold(status.text) { t, u -> t.replace(u.url, u.expandedURL) }
        // The translation target gets the raw text, the text with its links removed and trimmed
        // (one word followed by one link becomes just the word), the language or an empty string,
        // and the text with its links expanded.
        val target = TranslationTarget(status.id.toString(), status.text, status.urlEntities.fold(status.text) { t, u -> t.replace(u.url, "") }.trim(), status.lang.orEmpty(), text)
        val builder = createIconAlertDialogBuilderFromIconProvider(requireActivity())
        builder.addMenu(MenuIcon(TPIcons.reply), getString(R.string.timeline_reply, status.user.screenName)) {
            composeUseCase.replyTweet(ScreenName(status.user.screenName), replyLauncher)
        }
        builder.addMenu(MenuIcon(TPIcons.translate), getString(R.string.timeline_translate)) { inlineTranslationPresenter.translateStatus(target, position) }
        builder.addMenu(MenuIcon(TPIcons.translate), getString(R.string.timeline_translate_with_app)) {
            inlineTranslationPresenter.translateStatusOrAppTranslationWithConfirm(target, position)
        }
        builder.show()
    }

    private fun onRowLongClick(position: Int) {
        // A long press on any row, of any type, opens the debug menu for it.
        viewModel.mStatusList.getOrNull(position)?.let { ShowCommonDebugMenuPresenter(this).showDebugMenu(it) }
    }

    /** Opens the [index]th media item of the post at [position]. */
    private fun onMediaClick(position: Int, index: Int) {
        val presenter = MediaUrlPresenterImpl(MediaUrlDispatcher(logger))
        when (val row = viewModel.mStatusList.getOrNull(position)) {
            is StatusListData -> MediaUrlPresenterTwitterWrapper(presenter).openMediaForTw(this, row.status, row.status.mediaEntities[index].mediaURLHttps)
            is MstStatusListData -> MediaUrlPresenterMastodonWrapper(presenter).openMediaForMastodon(requireActivity(), this, row.status, index)
            is MkyNoteListData -> MediaUrlPresenterMisskeyWrapper(presenter).openMediaForMisskey(requireActivity(), this, row.note, index)
        }
    }

    private fun onRowClick(position: Int) {
        val row = viewModel.mStatusList.getOrNull(position) ?: return
        when (row) {
            is PagerListData, is OneStatusLoaderListData -> if (!row.pagerLoading && !pagerFragmentViewModel.isCurrentJobRunning()) {
                row.pagerLoading = true
                viewModel.notifyListDataChanged()
                fetch(position)
            }
            is StatusListData -> showPostMenu(position, row.status)
            is FunctionButtonListData -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_SEARCH_URL + Uri.encode(searchText.orEmpty()))))
        }
    }

    /** Fetches at the pager row [pagerIndex] (-1: the newer posts atop the list) and shows them, keeping the scroll position. */
    private fun fetch(pagerIndex: Int) {
        // A pagerIndex of -1 finds no row, so the refresh uses TW_PAGER; a tapped loader row
        // passes its own type.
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
                // Both on success and on failure the spinner stops and the whole list is redrawn.
                setSwipeRefreshLayoutRefreshing(false)
                viewModel.notifyListDataChanged()
            }
        }
    }

    /** Fetches the posts of the pager row at [pagerIndex] in [list], merges them in and keeps them in the database. */
    private fun fetchAndMerge(list: LinkedList<ListData>, pagerIndex: Int): MergeResult<Status> {
        // Spacer rows are dropped so they are never merged or saved as records.
        list.removeAll { it is DummySpacerListData }
        if (paneInfo.serviceType != ServiceType.Twitter) return FediverseTimelineFetcher(pagerFragmentViewModel).fetchAndMerge(list, pagerIndex, searchText, COUNT)
        val twitter = Twitter4JUtil.getTwitterInstance(paneInfo.accountKey.accountId)
        // The bounds come from the nearest status rows: a pager at 3 between id 900 (row 2) and id
        // 500 (row 4) asks for sinceId 500 and maxId 899. With -1, above is null and below is the
        // top post, so only newer posts are fetched.
        val above = list.take(pagerIndex.coerceAtLeast(0)).lastOrNull { it is StatusListData }?.id?.toLong()
        val below = list.drop(pagerIndex + 1).firstOrNull { it is StatusListData }?.id?.toLong()
        val paging = Paging(1, COUNT)
        below?.let { paging.sinceId = it }
        above?.let { paging.maxId = it - 1 }
        val json = mutableMapOf<String, String>()
        // Every fetched post's raw JSON is noted by its id, so that only these posts are saved to
        // the raw-data repository.
        fun List<Status>.kept() = onEach { json[it.id.toString()] = TwitterObjectFactory.getRawJSON(it) }
        var more: ListData? = null
        val statuses = when (paneInfo.type) {
            // A search with no words returns no posts; a missing bound is passed as -1 to the
            // query.
            PaneType.TW_SEARCH -> if (searchText.isNullOrEmpty()) emptyList() else twitter.search(
                Query(searchText).count(COUNT).sinceId(below ?: -1).maxId(above?.minus(1) ?: -1),
            ).tweets.kept()
            PaneType.TW_LIST -> twitter.getUserListStatuses(paneInfo.param.listIdAsString!!.toLong(), paging).kept()
            // The user's tweets come from the first id in the pane's parameters, or else from the
            // account's own timeline.
            PaneType.TW_USER_TWEET -> (paneInfo.param.ids.firstOrNull()?.let { twitter.getUserTimeline(it, paging) } ?: twitter.getUserTimeline(paging)).kept()
            PaneType.TW_CONVERSATION -> {
                // The walk starts at the post the tapped loader row replies to; failing that, and
                // only on an empty list, at the pane's first id; otherwise it starts at -1 and
                // fetches nothing.
                val from = (list.getOrNull(pagerIndex) as? OneStatusLoaderListData)?.inReplyToStatusId
                    ?: paneInfo.param.ids.first().toLong().takeIf { list.isEmpty() }
                val chain = mutableListOf<Status>()
                var id = from ?: -1
                // The walk follows inReplyToStatusId upward, one request per post, and stops at a
                // non-positive id or after 5 posts.
                while (id > 0 && chain.size < CONVERSATION_COUNT) {
                    chain += listOf(twitter.showStatus(id)).kept()
                    id = chain.last().inReplyToStatusId
                }
                // When 5 posts were fetched and the chain still goes on, a loader row for the next
                // post is appended, and tapping it continues from there.
                if (id > 0) more = OneStatusLoaderListData(id)
                // The replies to the post go above it
                val post = chain.firstOrNull()?.takeIf { list.isEmpty() && paneInfo.param.autoSearchReplyTweets }
                val replies = post?.let { twitter.search(Query("to:" + it.user.screenName).sinceId(it.id).count(COUNT)).tweets }
                // The replies come before the chain, so they stand above the post they answer.
                replies.orEmpty().filter { it.inReplyToStatusId == post?.id }.kept() + chain
            }
            else -> twitter.getHomeTimeline(paging).kept()
        }
        // A full page of 20 suggests that older posts remain, so a search pane gets a query row
        // and the other panes a pager row; a conversation keeps the loader row set by its walk.
        if (paneInfo.type != PaneType.TW_CONVERSATION && statuses.size >= COUNT) {
            more = if (paneInfo.type == PaneType.TW_SEARCH) QueryListData(searchText.orEmpty()) else PagerListData()
        }
        // The new rows go in at pagerIndex, with more as the row that can load further.
        val result = ListDataMerger.merge<Status>(list, statuses.map { StatusListData(it) }, pagerIndex, more)
        // Only panes with a tab save anything: first the raw JSON, then records for the whole
        // list, where rows that TabRecord.of maps to null are skipped.
        pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
            rawDataRepository.saveRawJson(RowType.STATUS, json)
            tabDataStore.saveTabRecords(tabId, list.mapNotNull(TabRecord::of))
        }
        logger.dd("fetched [${statuses.size}] at [$pagerIndex]: ${result.usedPagerType}, inserted [${result.insertedCount}]")
        return result
    }

    companion object {
        private const val PANE_INFO_JSON = "PANE_INFO_JSON"
        private const val SEARCH_NAME = "SEARCH_NAME"
        /**
         * This is the page size of each request, and a page this full is what adds a pager row.
         */
        const val COUNT = 20
        private val SEARCH_TYPES = setOf(PaneType.TW_SEARCH, PaneType.MST_SEARCH, PaneType.MKY_SEARCH)
        /**
         * This is the most posts one walk up a conversation fetches.
         */
        private const val CONVERSATION_COUNT = 5
        /**
         * This is the age of the last fetch, in seconds, after which activating the pane refreshes
         * it.
         */
        private const val AUTO_RELOAD_SEC = 60
        private const val OFFICIAL_SEARCH_URL = "https://twitter.com/search?q="

        fun newInstance(paneInfo: PaneInfo) = TimelineFragment().apply {
            // The pane and its search words are stored as separate arguments, and the pane
            // property reads both back.
            arguments = bundleOf(PANE_INFO_JSON to Json.encodeToString(paneInfo), SEARCH_NAME to paneInfo.param.searchName)
        }
    }
}
