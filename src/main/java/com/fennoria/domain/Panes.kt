package com.fennoria.domain

import kotlinx.serialization.Serializable

/** What a pane of the deck shows; [key] is its stored name. */
enum class PaneType(val key: String, val serviceType: ServiceType) {
    TW_HOME("tw_home", ServiceType.Twitter),
    TW_SEARCH("tw_search", ServiceType.Twitter),
    TW_CONVERSATION("tw_conversation", ServiceType.Twitter),
    TW_USER_TWEET("tw_user_tweet", ServiceType.Twitter),
    MST_HOME("mst_home", ServiceType.Mastodon),
    MST_SEARCH("mst_search", ServiceType.Mastodon),
    MKY_HOME("mky_home", ServiceType.Misskey),
    MKY_SEARCH("mky_search", ServiceType.Misskey),
}

/** A tab of the deck. */
@Serializable
data class TabId(val value: Long)

/** A pane on a tab of the deck: its type, the account it shows and its arguments (JSON). */
@Serializable
data class PaneInfo(
    val tabId: TabId,
    val paneType: PaneType,
    val accountKey: AccountIdWIN,
    val serviceType: ServiceType,
    val arguments: String? = null,
)
