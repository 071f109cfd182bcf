package com.fennoria.db_api.model

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType

/** A row's id as the database keeps it (text: Misskey's ids are not numbers). */
data class DataId(val did: String) {
    constructor(did: Long) : this(did.toString())
}

/** A row of a pane in the database: its post's id and kind. */
data class TabRecord(val did: DataId, val rowType: RowType) {
    companion object {
        /** The record of a row that the database keeps; none for the others (blank rows, buttons). */
        fun of(row: ListData): TabRecord? = when (row.type) {
            ListData.Type.TW_STATUS -> TabRecord(DataId((row as StatusListData).id), RowType.STATUS)
            ListData.Type.MST_STATUS -> TabRecord(DataId(row.id), RowType.MST_STATUS)
            ListData.Type.MKY_NOTE -> TabRecord(DataId(row.id), RowType.MKY_NOTE)
            ListData.Type.TW_PAGER -> TabRecord(DataId(-1), RowType.PAGER)
            ListData.Type.TW_SEARCH_NEXT_QUERY -> TabRecord(DataId(-1), RowType.SEARCH_NEXT_QUERY)
            else -> null
        }
    }
}
