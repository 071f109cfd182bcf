package com.fennoria.db_api

import com.fennoria.core_fediverse.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagerListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import misskey4j.entity.Note
import twitter4j.Status

/** Makes a pane's rows from its records in the database and the posts loaded for them. */
class TabRecordToListDataConverter {
    /**
     * Adds a row for each record whose post [anyStatusMap] holds and for each pager after one;
     * posts not loaded below a loaded one become one pager row, which fetches them again.
     */
    fun convert(records: List<TabRecord>, statusList: MutableList<ListData>, loadedIdSet: MutableSet<String>, anyStatusMap: AnyStatusMap) {
        for (r in records) {
            val afterPost = statusList.lastOrNull()?.isPost == true
            val row = when (r.rowType) {
                RowType.STATUS, RowType.MST_STATUS, RowType.MKY_NOTE -> when (val post = anyStatusMap[r.did.did]) {
                    is Status -> StatusListData(post)
                    is mastodon4j.api.entity.Status -> MstStatusListData(post)
                    is Note -> MkyNoteListData(post)
                    else -> PagerListData().takeIf { afterPost }
                }
                RowType.PAGER -> PagerListData().takeIf { afterPost }
                RowType.SEARCH_NEXT_QUERY -> PagerListData(ListData.Type.TW_SEARCH_NEXT_QUERY).takeIf { afterPost }
                else -> null
            } ?: continue
            statusList += row
            if (row.isPost) loadedIdSet += row.id
        }
    }
}
