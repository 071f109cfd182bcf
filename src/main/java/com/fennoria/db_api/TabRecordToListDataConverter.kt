package com.fennoria.db_api

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagerListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import twitter4j.Status

/** Makes a pane's rows from its records in the database and the posts loaded for them. */
class TabRecordToListDataConverter {
    /**
     * Adds a row for each record whose post [anyStatusMap] holds and for each pager after one;
     * posts not loaded below a loaded one become one pager row, which fetches them again.
     */
    fun convert(records: List<TabRecord>, statusList: MutableList<ListData>, loadedIdSet: MutableSet<String>, anyStatusMap: AnyStatusMap) {
        for (r in records) {
            val afterPost = statusList.lastOrNull() is StatusListData
            val row = when (r.rowType) {
                RowType.STATUS -> (anyStatusMap[r.did.did] as? Status)?.let { StatusListData(it) }
                    ?: PagerListData().takeIf { afterPost }
                RowType.PAGER -> PagerListData().takeIf { afterPost }
                RowType.SEARCH_NEXT_QUERY -> PagerListData(ListData.Type.TW_SEARCH_NEXT_QUERY).takeIf { afterPost }
                else -> null
            } ?: continue
            statusList += row
            if (row is StatusListData) loadedIdSet += row.id
        }
    }
}
