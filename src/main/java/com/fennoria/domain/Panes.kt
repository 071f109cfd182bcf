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
    ;

    companion object {
        @JvmStatic
        fun fromKey(key: String): PaneType = entries.first { it.key == key }

        /** The home pane of an account of the service; none for services without panes. */
        fun homeOf(serviceType: ServiceType): PaneType? = when (serviceType) {
            ServiceType.Twitter -> TW_HOME
            ServiceType.Mastodon -> MST_HOME
            ServiceType.Misskey -> MKY_HOME
            else -> null
        }
    }
}

/** A tab of the deck. */
@Serializable
data class TabId(val value: Long)

/** A pane: its type, the account it shows and its arguments (JSON). */
@Serializable
data class PaneInfo(
    val paneType: PaneType,
    val accountKey: AccountIdWIN,
    val serviceType: ServiceType,
    val arguments: String? = null,
)
