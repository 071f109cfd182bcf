/*
 * Writes a debug dump of the fragment's status list, one line per entry with index and type,
 * tagged with the calling method's name.
 */
package com.fennoria.pf_timeline.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.pf_timeline.timeline.TimelineFragment
import jp.quasatro.util.MyLog

object MMConversationUtil {
    fun dumpStatusList(tag: String, f: TimelineFragment) {
        val logger = f.logger
        val statusList = f.viewModel.mStatusList
        // The caller name is looked up once, before the loop, so every line carries the same
        // prefix.
        val callerName = MyLog.getCallerMethodName()
        logger.d("$callerName : $tag")
        logger.d("$callerName : status:")
        statusList.forEachIndexed { i, data ->
            val extra = when (data.type) {
                // Only ONE_STATUS_LOADER entries get extra text, their inReplyToStatusId after a
                // space; other types add nothing.
                ListData.Type.ONE_STATUS_LOADER -> {
                    val oneStatusData = data.castAs(OneStatusLoaderListData::class.java)
                    " " + oneStatusData.inReplyToStatusId
                }
                else -> ""
            }
            logger.d("$callerName :  [$i] -> [${data.type}]$extra")
        }
    }
}
