package com.fennoria.db_api.listdata

/** A row of a timeline; [id] is its post's, "-1" for a row that has none. */
abstract class ListData(val type: Type) {
    enum class Type {
        TW_STATUS, TW_PAGER, TW_SEARCH_NEXT_QUERY, ONE_STATUS_LOADER, FUNCTION_BUTTON, DUMMY_SPACER,
        MST_STATUS, MST_USER, MST_NOTIFICATION, MKY_NOTE, MKY_USER, MKY_NOTIFICATION,
    }

    enum class ReadStatus { Read, Unread }

    open val id: String get() = "-1"

    /** A post of one of the services. */
    val isPost get() = type == Type.TW_STATUS || type == Type.MST_STATUS || type == Type.MKY_NOTE

    /** A pager row whose fetch runs. */
    var pagerLoading = false

    var readStatus = ReadStatus.Read

    fun <T> castAs(c: Class<T>): T = c.cast(this)
}

/**
 * The row that stands for the posts not fetched yet below the row above it: a gap between
 * fetches, or the older posts at the list's end (a search's next page: TW_SEARCH_NEXT_QUERY).
 */
open class PagerListData(type: Type = Type.TW_PAGER) : ListData(type)

/** The blank row below the last one, [ratio] of the list's height: the last rows can scroll up. */
class DummySpacerListData(val ratio: Float) : ListData(Type.DUMMY_SPACER)

class FunctionButtonListData(val functionButtonType: FunctionButtonType) : ListData(Type.FUNCTION_BUTTON) {
    enum class FunctionButtonType {
        /** Opens the search in the service's own app (or its web page). */
        OPEN_OFFICIAL_APP,
    }
}

/** The row of a conversation that loads the post [inReplyToStatusId], which the row above replies to. */
class OneStatusLoaderListData(val inReplyToStatusId: Long) : ListData(Type.ONE_STATUS_LOADER)
