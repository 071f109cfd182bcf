/*
 * Collects the did strings of up to `count` status-like records, starting at fromIndex and
 * skipping records of other row types.
 */
package com.fennoria.pf_timeline.util

import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType

object DBLoaderUtil {
    fun getDidOfFirstNItem(statusLoaderArguments: List<TabRecord>, fromIndex: Int, count: Int): ArrayList<String> {
        val didList = ArrayList<String>()
        var n = 0
        // A fromIndex at or past the end yields an empty list.
        for (i in fromIndex until statusLoaderArguments.size) {
            when (statusLoaderArguments[i].rowType) {
                RowType.STATUS, RowType.MST_STATUS, RowType.MST_NOTIFICATION, RowType.MKY_NOTIFICATION, RowType.MKY_NOTE -> {
                    val did = statusLoaderArguments[i].did
                    val didStr = did.did
                    didList.add(didStr)
                    ++n
                }
                else -> {}
            }
            // Checked after each record, so with count 0 a matching first record is still added,
            // while a non-matching first record ends the scan empty.
            if (n >= count) break
        }
        return didList
    }
}
