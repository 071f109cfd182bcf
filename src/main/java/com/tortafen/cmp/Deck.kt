package com.tortafen.cmp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import com.fennoria.core.MainActivityViewModelImpl
import org.koin.androidx.viewmodel.ext.android.getViewModel
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fennoria.R
import com.fennoria.auth_api.Account
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.pf_tw.lists.TwListsFragment
import com.fennoria.pf_tw.trend.TwTrendFragment
import java.net.URLEncoder
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.pf_timeline.timeline.TimelineFragment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import com.fennoria.domain.TabId
import com.fennoria.domain.Theme
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.runtime.LaunchedEffect
import kotlinx.serialization.json.Json
import org.koin.java.KoinJavaComponent.getKoin
import com.fennoria.Logger
import com.fennoria.android_main.ui.PaneData
import com.fennoria.android_main.ui.SearchRequest

/** A tab of the deck and its pane. */
data class DeckTab(val tabId: TabId, val pane: PaneInfo)

/**
 * The main screen's deck: a tab for the home pane of each stored account (a Twitter account's
 * trends and lists after them), then the panes opened
 * since (a search, a conversation...); [current] is the index of the tab shown.
 */
class Deck {
    val tabs = MutableStateFlow<List<DeckTab>>(emptyList())
    val current = MutableStateFlow(0)

    /** The panes' unread rows, that their tabs show. */
    val unreadCounts = MutableStateFlow<Map<PaneInfo, Int>>(emptyMap())

    /** The panes, tab by tab. */
    val value: List<PaneInfo> get() = tabs.value.map { it.pane }
    private val screenNames = mutableMapOf<AccountIdWIN, String>()
    private val homeTabIds = mutableMapOf<Pair<AccountIdWIN, PaneType>, TabId>()
    private var lastTabId = 0L

    /** The accounts changed: each gets its home pane (a Twitter one its trends and lists too); panes of accounts that are gone close. */
    fun setAccounts(accounts: List<Account>) {
        accounts.forEach { screenNames[it.accountIdWIN] = it.screenName.value }
        // The home panes, then a Twitter account's trends and lists
        val panes = accounts.mapNotNull { a -> PaneType.homeOf(a.serviceType)?.let { a to it } } +
            accounts.filter { it.serviceType == ServiceType.Twitter }.flatMap { a -> listOf(a to PaneType.TW_TREND, a to PaneType.TW_LISTS) }
        val homes = panes.map { (a, type) ->
            DeckTab(homeTabIds.getOrPut(a.accountIdWIN to type) { TabId(++lastTabId) }, PaneInfo(type, a.accountIdWIN, a.serviceType))
        }
        val keys = accounts.map { it.accountIdWIN }.toSet()
        val opened = tabs.value.filter { it.pane.accountKey in keys && it.tabId !in homeTabIds.values }
        select(current.value, homes + opened)
    }

    /**
     * Opens what the request names: its first tab that is in the deck, else its pane (the pane
     * type, or the search request's pane data), on a new tab if no tab shows it.
     */
    fun open(request: LaunchRequest) {
        val list = tabs.value
        val byId = list.indexOfFirst { it.tabId in request.tabIds }
        val search = request.searchRequestJson?.let { Json.decodeFromString<SearchRequest>(it) }
        val paneData = search?.paneData?.let { Json.decodeFromString<PaneData>(it) }
        val type = request.paneType ?: paneData?.let { PaneType.fromKey(it.paneType) }
        val account = request.account
        if (byId >= 0 || account == null || type == null) {
            select(byId, list)
            return
        }
        // A search's words go with its arguments, a list's name names its tab
        val words = search?.query?.let { listOf(PaneParam.SEARCH_NAME + "=" + URLEncoder.encode(it, "UTF-8")) }.orEmpty()
        val pane = PaneInfo(type, account, type.serviceType, paneData?.let { (it.ids + it.arguments.map { (k, v) -> "$k=$v" } + words).joinToString(" ") })
        pane.param.listName = search?.title
        val same = list.indexOfFirst { it.pane == pane }
        if (same >= 0) {
            select(same, list)
        } else {
            select(list.size, list + DeckTab(TabId(++lastTabId), pane))
        }
    }

    /** Moves to the next ([by] 1) or previous (-1) tab, round the deck. */
    fun move(by: Int) {
        val n = tabs.value.size
        if (n > 0) current.value = ((current.value + by) % n + n) % n
    }

    fun title(pane: PaneInfo) = "@" + (screenNames[pane.accountKey] ?: pane.accountKey.accountId.value) + " " + PANE_NAMES.getValue(pane.paneType) +
        (pane.param.listName ?: pane.param.searchName)?.let { " $it" }.orEmpty()

    /** Closes the pane's tab; the tab shown stays (the one before, if it was that one). */
    fun close(pane: PaneInfo) {
        val shown = tabs.value.getOrNull(current.value)
        val rest = tabs.value.filter { it.pane != pane }
        select(rest.indexOf(shown).takeIf { it >= 0 } ?: (current.value - 1), rest)
    }

    private fun select(index: Int, list: List<DeckTab>) {
        tabs.value = list
        current.value = index.coerceIn(0, (list.size - 1).coerceAtLeast(0))
    }

    private companion object {
        val PANE_NAMES = mapOf(
            PaneType.TW_HOME to "Home",
            PaneType.TW_SEARCH to "Search",
            PaneType.TW_CONVERSATION to "Conversation",
            PaneType.TW_USER_TWEET to "Tweets",
            PaneType.MST_HOME to "Home",
            PaneType.MST_SEARCH to "Search",
            PaneType.MKY_HOME to "Home",
            PaneType.MKY_SEARCH to "Search",
            PaneType.TW_TREND to "Trends",
            PaneType.TW_LISTS to "Lists",
            PaneType.TW_LIST to "List",
        )
    }
}

/** The deck as tabs, the current tab's pane below them; the volume keys move between tabs. */
@Composable
fun DeckScreen(deck: Deck) {
    val tabs by deck.tabs.collectAsState()
    val selected by deck.current.collectAsState()
    val unread by deck.unreadCounts.collectAsState()
    val theme = Theme.currentTheme
    LaunchedEffect(deck) {
        // A new main screen opens the pane a notification or a shared post left for it
        val request = PendingLaunch.request ?: return@LaunchedEffect
        PendingLaunch.request = null
        DeckParamBuilder.build(request, getKoin(), Logger("Deck"))?.let { deck.open(request) }
    }
    DisposableEffect(deck) {
        VolumeKeyHandlers.handler = { action ->
            when (action) {
                VolumeKeyAction.NextTab -> deck.move(1).let { true }
                VolumeKeyAction.PreviousTab -> deck.move(-1).let { true }
                else -> false
            }
        }
        onDispose { VolumeKeyHandlers.handler = null }
    }
    // A pane's new name (a list's) redraws the tabs
    val activity = LocalContext.current as ComponentActivity
    var renamed by remember { mutableIntStateOf(0) }
    DisposableEffect(activity) {
        val event = activity.getViewModel<MainActivityViewModelImpl>().notifyPagerDataSetChanged
        val observer = Observer<Unit> { renamed++ }
        event.observe(activity, observer)
        onDispose { event.removeObserver(observer) }
    }
    Column(Modifier.fillMaxSize().background(Color(theme.bgColor.value)).systemBarsPadding()) {
        if (tabs.isEmpty()) {
            Text(stringResource(R.string.deck_no_accounts), Modifier.padding(16.dp), color = Color(theme.bodyTextColor.value))
            return@Column
        }
        // The two flows change one after the other: keep the index on the tabs there are
        val current = selected.coerceIn(0, tabs.lastIndex)
        // A new row for a new number of tabs: the row's indicator keeps the old tab positions
        key(tabs.size, renamed) {
            ScrollableTabRow(selectedTabIndex = current) {
                tabs.forEachIndexed { i, tab ->
                    Tab(selected = i == current, onClick = { deck.current.value = i }, text = { Text(deck.title(tab.pane) + (unread[tab.pane]?.takeIf { it > 0 }?.let { " ($it)" } ?: "")) })
                }
            }
        }
        TimelinePane(tabs[current])
    }
}

/** The tab's pane: its fragment (a timeline, the trends, the lists) on the main screen, in place of the last tab's. */
@Composable
private fun TimelinePane(tab: DeckTab) {
    val activity = LocalContext.current as FragmentActivity
    AndroidView({ FragmentContainerView(it).apply { id = R.id.pane_container } }, Modifier.fillMaxSize()) {
        val tag = "pane" + tab.tabId.value
        val fragments = activity.supportFragmentManager
        if (fragments.findFragmentById(R.id.pane_container)?.tag != tag) {
            val fragment = when (tab.pane.type) {
                PaneType.TW_TREND -> TwTrendFragment.newInstance(tab.pane)
                PaneType.TW_LISTS -> TwListsFragment.newInstance(tab.pane)
                else -> TimelineFragment.newInstance(tab.pane)
            }
            fragments.beginTransaction().replace(R.id.pane_container, fragment, tag).commit()
        }
    }
}
