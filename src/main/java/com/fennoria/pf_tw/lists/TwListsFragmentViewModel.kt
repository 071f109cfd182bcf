package com.fennoria.pf_tw.lists

import androidx.lifecycle.viewModelScope
import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.tortafen.cmp.Deck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.koin.core.component.inject
import twitter4j.UserList
import com.tortafen.cmp.LaunchRequest
import com.fennoria.android_main.ui.PaneBuilder
import com.fennoria.android_main.ui.SearchRequest
import com.fennoria.android_main.ui.TabKind

/**
 * The lists pane's state: the account's Twitter lists and which of them have a tab in the deck
 * (pinned). A tap opens the list's timeline pane, the pin adds or closes its tab.
 */
class TwListsFragmentViewModel : LazyColumnViewModel() {
    data class TwListsFragmentUiState(
        val loading: Boolean = true,
        val items: List<UserList> = emptyList(),
        val pinnedListIds: Set<Long> = emptySet(),
    )

    private val _uiState = MutableStateFlow(TwListsFragmentUiState())
    val uiState: StateFlow<TwListsFragmentUiState> = _uiState.asStateFlow()

    override val itemCount get() = uiState.value.items.size

    /** The list whose menu to show; null: the pane's. */
    val menuEvent = MutableSharedFlow<UserList?>()

    private val deck: Deck by inject()
    private val account get() = pagerFragmentViewModel.paneInfo.accountKey
    private var started = false

    fun setPreviewData(uiState: TwListsFragmentUiState) {
        _uiState.value = uiState
    }

    override fun startInitialLoader() {
        if (started) return
        started = true
        deck.tabs.onEach { tabs ->
            val ids = tabs.map { it.pane }.filter { it.type == PaneType.TW_LIST && it.accountKey == account }
                .mapNotNull { it.param.listIdAsString?.toLongOrNull() }
            _uiState.update { it.copy(pinnedListIds = ids.toSet()) }
        }.launchIn(viewModelScope)
        refresh()
    }

    override fun refresh() {
        viewModelScope.launch {
            withRefreshing {
                // Lists are equal by id: a list renamed is new to the screen only after the old one is gone
                _uiState.update { it.copy(loading = true, items = emptyList()) }
                val id = account.accountId
                val lists = withContext(Dispatchers.IO) { Twitter4JUtil.getTwitterInstance(id).getUserLists(id.value.toLong()) }
                logger.dd("lists: ${lists.size}")
                _uiState.update { it.copy(loading = false, items = lists) }
                pagerFragmentViewModel.setLastLoadedTime()
                true
            }
        }
    }

    fun onClick(list: UserList) = deck.open(request(list))

    fun onLongClick(list: UserList) {
        viewModelScope.launch { menuEvent.emit(list) }
    }

    /** Opens the list owner's tweets. */
    fun onClickThumbnail(list: UserList) {
        val pane = PaneBuilder(PaneType.TW_USER_TWEET).apply { arguments.addId(list.user.screenName) }
        deck.open(LaunchRequest(emptyList(), account, null, Json.encodeToString(SearchRequest(TabKind.ANY_ONE_TAB, null, null, 0L, account, null, null, pane.build(), false))))
    }

    fun onLongClickThumbnail(list: UserList) = onLongClick(list)

    /** A pinned list's tab closes; another gets a tab, the pane shown stays. */
    fun toggleListPinned(list: UserList) {
        if (list.id in uiState.value.pinnedListIds) {
            deck.close(PaneInfo(PaneType.TW_LIST, account, ServiceType.Twitter, list.id.toString()))
        } else {
            val shown = deck.current.value
            deck.open(request(list))
            deck.current.value = shown
        }
    }

    /** The request that opens the list's timeline pane, its tab named after the list. */
    private fun request(list: UserList): LaunchRequest {
        val pane = PaneBuilder(PaneType.TW_LIST).apply { arguments.addId(list.id.toString()) }
        val search = SearchRequest(TabKind.ANY_ONE_TAB, null, list.name, 0L, account, null, list.id.toString(), pane.build(), false)
        return LaunchRequest(emptyList(), account, null, Json.encodeToString(search))
    }
}
