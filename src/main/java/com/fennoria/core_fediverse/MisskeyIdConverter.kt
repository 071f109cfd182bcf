package com.fennoria.core_fediverse

import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.TabId
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

/** Misskey's ids are text (base 36); the database keeps a tab's unread position as a number. */
class MisskeyIdConverter(private val logger: MyLogger) : KoinComponent {
    fun misskeyIdToLongId(id: String): Long = id.toLongOrNull(36) ?: 0L.also { logger.ww("not a Misskey id [$id]") }

    /** The id of the tab's row that [longId] stands for ("" if none). */
    fun lookupMisskeyIdFromLongId(tabId: TabId, longId: Long): String =
        get<TabDataStore> { parametersOf(logger) }.loadTabRecords(tabId).map { it.did.did }
            .firstOrNull { it.toLongOrNull(36) == longId }.orEmpty()
}
