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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fennoria.R
import com.fennoria.auth_api.Account
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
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
import unnamed.DeckParamBuilder
import unnamed.LaunchRequest
import unnamed.Logger
import unnamed.PaneData
import unnamed.PendingLaunch
import unnamed.SearchRequest
import unnamed.VolumeKeyAction
import unnamed.VolumeKeyHandlers

/** A tab of the deck and its pane. */
data class DeckTab(val tabId: TabId, val pane: PaneInfo)

/**
 * The main screen's deck: a tab for the home pane of each stored account, then the panes opened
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
    private val homeTabIds = mutableMapOf<AccountIdWIN, TabId>()
    private var lastTabId = 0L

    /** The accounts changed: each gets its home pane; panes of accounts that are gone close. */
    fun setAccounts(accounts: List<Account>) {
        accounts.forEach { screenNames[it.accountIdWIN] = it.screenName.value }
        val homes = accounts.mapNotNull { a ->
            val type = PaneType.homeOf(a.serviceType) ?: return@mapNotNull null
            DeckTab(homeTabIds.getOrPut(a.accountIdWIN) { TabId(++lastTabId) }, PaneInfo(type, a.accountIdWIN, a.serviceType))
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
        val paneData = request.searchRequestJson?.let { Json.decodeFromString<SearchRequest>(it).paneData }
            ?.let { Json.decodeFromString<PaneData>(it) }
        val type = request.paneType ?: paneData?.let { PaneType.fromKey(it.paneType) }
        val account = request.account
        if (byId >= 0 || account == null || type == null) {
            select(byId, list)
            return
        }
        val pane = PaneInfo(type, account, type.serviceType, paneData?.let { (it.ids + it.arguments.map { (k, v) -> "$k=$v" }).joinToString(" ") })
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

    fun title(pane: PaneInfo) = "@" + (screenNames[pane.accountKey] ?: pane.accountKey.accountId.value) + " " + PANE_NAMES.getValue(pane.paneType)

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
    Column(Modifier.fillMaxSize().background(Color(theme.bgColor.value)).systemBarsPadding()) {
        if (tabs.isEmpty()) {
            Text(stringResource(R.string.deck_no_accounts), Modifier.padding(16.dp), color = Color(theme.bodyTextColor.value))
            return@Column
        }
        // The two flows change one after the other: keep the index on the tabs there are
        val current = selected.coerceIn(0, tabs.lastIndex)
        // A new row for a new number of tabs: the row's indicator keeps the old tab positions
        key(tabs.size) {
            ScrollableTabRow(selectedTabIndex = current) {
                tabs.forEachIndexed { i, tab ->
                    Tab(selected = i == current, onClick = { deck.current.value = i }, text = { Text(deck.title(tab.pane) + (unread[tab.pane]?.takeIf { it > 0 }?.let { " ($it)" } ?: "")) })
                }
            }
        }
        TimelinePane(tabs[current])
    }
}

/** The tab's pane: a TimelineFragment of the main screen, in place of the last tab's. */
@Composable
private fun TimelinePane(tab: DeckTab) {
    val activity = LocalContext.current as FragmentActivity
    AndroidView({ FragmentContainerView(it).apply { id = R.id.pane_container } }, Modifier.fillMaxSize()) {
        val tag = "pane" + tab.tabId.value
        val fragments = activity.supportFragmentManager
        if (fragments.findFragmentById(R.id.pane_container)?.tag != tag) {
            fragments.beginTransaction().replace(R.id.pane_container, TimelineFragment.newInstance(tab.pane), tag).commit()
        }
    }
}
