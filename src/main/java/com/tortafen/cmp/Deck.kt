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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fennoria.R
import com.fennoria.auth_api.Account
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TabId
import com.fennoria.domain.Theme
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.LaunchRequest
import unnamed.VolumeKeyAction
import unnamed.VolumeKeyHandlers

/**
 * The main screen's deck: a tab for the home pane of each stored account, then the panes opened
 * since (a search, a conversation...); [current] is the index of the tab shown.
 */
class Deck {
    val tabs = MutableStateFlow<List<PaneInfo>>(emptyList())
    val current = MutableStateFlow(0)
    private val screenNames = mutableMapOf<AccountIdWIN, String>()
    private val homeTabIds = mutableMapOf<AccountIdWIN, TabId>()
    private var lastTabId = 0L

    /** The accounts changed: each gets its home pane; panes of accounts that are gone close. */
    fun setAccounts(accounts: List<Account>) {
        accounts.forEach { screenNames[it.accountIdWIN] = it.screenName.value }
        val homes = accounts.mapNotNull { a ->
            val type = HOME_PANES[a.serviceType] ?: return@mapNotNull null
            PaneInfo(homeTabIds.getOrPut(a.accountIdWIN) { TabId(++lastTabId) }, type, a.accountIdWIN, a.serviceType)
        }
        val keys = accounts.map { it.accountIdWIN }.toSet()
        val opened = tabs.value.filter { it.accountKey in keys && it !in homes && it.paneType !in HOME_PANES.values }
        select(current.value, homes + opened)
    }

    /** Opens what the request names: its first tab that is in the deck, else its pane (a new tab if none shows it). */
    fun open(request: LaunchRequest) {
        val list = tabs.value
        val byId = list.indexOfFirst { it.tabId in request.tabIds }
        if (byId >= 0 || request.account == null || request.paneType == null) {
            select(byId, list)
            return
        }
        val account = request.account!!
        val type = request.paneType!!
        val same = list.indexOfFirst { it.accountKey == account && it.paneType == type && it.arguments == request.searchRequestJson }
        if (same >= 0) {
            select(same, list)
        } else {
            select(list.size, list + PaneInfo(TabId(++lastTabId), type, account, type.serviceType, request.searchRequestJson))
        }
    }

    /** Moves to the next ([by] 1) or previous (-1) tab, round the deck. */
    fun move(by: Int) {
        val n = tabs.value.size
        if (n > 0) current.value = ((current.value + by) % n + n) % n
    }

    fun title(pane: PaneInfo) = "@" + (screenNames[pane.accountKey] ?: pane.accountKey.accountId.value) + " " + PANE_NAMES.getValue(pane.paneType)

    private fun select(index: Int, list: List<PaneInfo>) {
        tabs.value = list
        current.value = index.coerceIn(0, (list.size - 1).coerceAtLeast(0))
    }

    private companion object {
        val HOME_PANES = mapOf(
            ServiceType.Twitter to PaneType.TW_HOME,
            ServiceType.Mastodon to PaneType.MST_HOME,
            ServiceType.Misskey to PaneType.MKY_HOME,
        )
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
    val current by deck.current.collectAsState()
    val theme = Theme.currentTheme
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
        ScrollableTabRow(selectedTabIndex = current) {
            tabs.forEachIndexed { i, pane ->
                Tab(selected = i == current, onClick = { deck.current.value = i }, text = { Text(deck.title(pane)) })
            }
        }
        val pane = tabs[current]
        Text(
            deck.title(pane) + (pane.arguments?.let { "\n$it" } ?: ""),
            Modifier.padding(16.dp),
            color = Color(theme.bodyTextColor.value),
        )
    }
}
