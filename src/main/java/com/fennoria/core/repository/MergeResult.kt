package com.fennoria.core.repository

import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.UsedPagerType

/**
 * What a fetch of [T]s put in a list: [insertedCount] rows from [insertStartIndex] up to
 * [lastInsertedItemIndex] (exclusive), through the pager [usedPagerType].
 */
class MergeResult<T>(
    val usedPagerType: UsedPagerType,
    val insertStartIndex: Int,
    val lastInsertedItemIndex: Int,
    val insertedCount: Int,
)

object ListDataMerger {
    /**
     * Puts the fetched rows (newest first) that the list lacks in place of its pager row at
     * [pagerIndex], or atop it for -1 (newer posts), and [more] after them: the row that stands for
     * the posts still unfetched there (a gap or the older ones), if any.
     */
    fun <T> merge(list: MutableList<ListData>, fetched: List<ListData>, pagerIndex: Int, more: ListData?): MergeResult<T> {
        val ids = list.mapTo(HashSet()) { it.id }
        val rows = fetched.filter { it.id !in ids }
        val start = pagerIndex.coerceAtLeast(0)
        val type = when {
            pagerIndex < 0 -> UsedPagerType.InitialOrFollowing
            list.drop(pagerIndex + 1).any { it.isPost } -> UsedPagerType.Gap
            else -> UsedPagerType.Previous
        }
        if (pagerIndex >= 0) list.removeAt(pagerIndex)
        list.addAll(start, rows + listOfNotNull(more))
        return MergeResult(type, start, start + rows.size, rows.size)
    }
}
