package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import twitter4j.Status

/** A post of Twitter; [pinnedTweet]: the one its user pinned atop their tweets. */
class StatusListData(val status: Status, val pinnedTweet: Boolean = false) : ListData(Type.TW_STATUS) {
    override val id get() = status.id.toString()
}
