package com.fennoria.domain

import kotlinx.serialization.Serializable
import java.net.URLDecoder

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
    TW_TREND("tw_trend", ServiceType.Twitter),
    TW_LISTS("tw_lists", ServiceType.Twitter),
    TW_LIST("tw_list", ServiceType.Twitter),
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

/** A pane: its type, the account it shows and its arguments ("ID ... KEY=VALUE ..."). */
@Serializable
data class PaneInfo(
    val paneType: PaneType,
    val accountKey: AccountIdWIN,
    val serviceType: ServiceType,
    val arguments: String? = null,
) {
    val type get() = paneType

    val param by lazy { PaneParam(arguments) }

    /** Its rows are kept in the database: all but a conversation's, which is opened for one post. */
    fun isDBStorableType() = paneType != PaneType.TW_CONVERSATION

    /** The name of its rows in the database; none for a pane that keeps none. */
    val tabKey: String?
        get() = if (isDBStorableType()) "${paneType.key}/$accountKey/${arguments.orEmpty()}" else null
}

/** A pane's arguments: its ids (a post's, a user's screen name, a list's), then its KEY=VALUE words. */
class PaneParam(arguments: String?) {
    val ids = arguments.orEmpty().split(' ').filter { it.isNotEmpty() && '=' !in it }

    val listIdAsString get() = ids.firstOrNull()

    /** The user of a user's pane. */
    val screenName get() = ids.firstOrNull()

    /** A conversation opened for a shared post searches the replies to it as well. */
    val autoSearchReplyTweets = "AUTO_SEARCH_REPLY_TWEETS=1" in arguments.orEmpty().split(' ')

    var listName: String? = null

    /** The words a search pane looks for, as its search bar sets them; a pane opened for words (SEARCH_NAME=) has them. */
    var searchName: String? = arguments.orEmpty().split(' ').firstOrNull { it.startsWith("$SEARCH_NAME=") }
        ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** No pane of the deck shows only a user's media. */
    val isUserTweetMediaTab get() = false

    companion object {
        const val SEARCH_NAME = "SEARCH_NAME"
    }
}

/** A row of a pane as the database keeps it. */
enum class RowType { STATUS, PAGER, SEARCH_NEXT_QUERY, MST_STATUS, MST_NOTIFICATION, MKY_NOTE, MKY_NOTIFICATION }

/** Where a fetch leaves the list: [toForNew] for newer posts, [toForGap] for a gap's. */
enum class ScrollPosType(val toForNew: ScrollPosTypeForNewFetch, val toForGap: ScrollPosTypeForGapFetch) {
    Top(ScrollPosTypeForNewFetch.Top, ScrollPosTypeForGapFetch.Top),
    Bottom(ScrollPosTypeForNewFetch.Bottom, ScrollPosTypeForGapFetch.Bottom),
    Keep(ScrollPosTypeForNewFetch.Keep, ScrollPosTypeForGapFetch.Top),
}

enum class ScrollPosTypeForNewFetch { Top, Bottom, Keep }

enum class ScrollPosTypeForGapFetch { Top, ConfirmEachTime, Bottom }
