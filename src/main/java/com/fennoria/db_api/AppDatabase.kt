package com.fennoria.db_api

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import jp.quasatro.util.MyLogger
import androidx.core.content.contentValuesOf

/** The app's SQLite database: the panes' tabs (unread position), their rows, and the posts' raw data. */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, "fennoria.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tab (tab_id INTEGER PRIMARY KEY AUTOINCREMENT, tab_key TEXT NOT NULL UNIQUE, unread_did INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE tab_record (tab_id INTEGER NOT NULL, idx INTEGER NOT NULL, row_type TEXT NOT NULL, did TEXT NOT NULL, PRIMARY KEY (tab_id, idx))")
        db.execSQL("CREATE TABLE raw_data (row_type TEXT NOT NULL, did TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY (row_type, did))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/** The posts loaded from the database, by id: twitter4j's Status, mastodon4j's Status, misskey4j's Note. */
class AnyStatusMap : HashMap<String, Any>()

/** The panes' tabs in the database: each one's rows and unread position. */
class TabDataStore(private val logger: MyLogger, private val db: AppDatabase) {
    /** The tab of the pane's [tabKey], made on first use. */
    fun getTabIdOrCreate(tabKey: String): TabId {
        val w = db.writableDatabase
        w.insertWithOnConflict("tab", null, contentValuesOf("tab_key" to tabKey), SQLiteDatabase.CONFLICT_IGNORE)
        return w.rawQuery("SELECT tab_id FROM tab WHERE tab_key = ?", arrayOf(tabKey)).use {
            it.moveToFirst()
            TabId(it.getLong(0))
        }
    }

    /** The id of the tab's first unread row (0: none kept). */
    fun getUnreadDataId(tabId: TabId): Long =
        db.readableDatabase.rawQuery("SELECT unread_did FROM tab WHERE tab_id = ?", arrayOf(tabId.value.toString())).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }

    fun setAccountTabUnreadDataId(tabId: TabId, did: Long) {
        db.writableDatabase.update("tab", contentValuesOf("unread_did" to did), "tab_id = ?", arrayOf(tabId.value.toString()))
    }

    /** The tab's rows, top first. */
    fun loadTabRecords(tabId: TabId): List<TabRecord> =
        db.readableDatabase.rawQuery("SELECT did, row_type FROM tab_record WHERE tab_id = ? ORDER BY idx", arrayOf(tabId.value.toString())).use {
            buildList { while (it.moveToNext()) add(TabRecord(DataId(it.getString(0)), RowType.valueOf(it.getString(1)))) }
        }

    /** Puts [records] in place of the tab's rows. */
    fun saveTabRecords(tabId: TabId, records: List<TabRecord>) {
        val w = db.writableDatabase
        w.beginTransaction()
        try {
            w.delete("tab_record", "tab_id = ?", arrayOf(tabId.value.toString()))
            records.forEachIndexed { i, r ->
                w.insert("tab_record", null, contentValuesOf("tab_id" to tabId.value, "idx" to i, "row_type" to r.rowType.name, "did" to r.did.did))
            }
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
        logger.dd("saved ${records.size} records of tab ${tabId.value}")
    }

    /** Deletes the tab's rows but the first [keepCount] (null: all) and its unread position, telling [messageInvoker] how it goes. */
    fun deleteOldTabRecords(tabId: TabId, keepCount: Int?, messageInvoker: (String) -> Unit) {
        messageInvoker("Deleting records...")
        val args = arrayOf(tabId.value.toString(), (keepCount ?: 0).toString())
        val n = db.writableDatabase.delete("tab_record", "tab_id = ? AND idx >= ?", args)
        setAccountTabUnreadDataId(tabId, 0)
        messageInvoker("Deleted $n records")
        logger.dd("deleted $n records of tab ${tabId.value}")
    }

    /** The user's pinned tweets are rows of their pane (deleted with them): nothing else keeps them. */
    fun deleteOldUserPinnedTweetRecords(screenName: String?) {
        logger.dd("no pinned tweet records of [$screenName] apart from the tab's")
    }
}

/** The posts' raw data (the service's JSON) in the database. */
class RawDataRepository(private val logger: MyLogger, private val db: AppDatabase) {
    /** Hands each of the posts [ids] that is kept to [storeLogic] (id, JSON); returns how many. */
    fun loadRawJsonList(rowType: RowType, ids: List<String>, storeLogic: (String, String) -> Unit): Int {
        val marks = ids.joinToString(",") { "?" }
        return db.readableDatabase.rawQuery(
            "SELECT did, json FROM raw_data WHERE row_type = ? AND did IN ($marks)",
            arrayOf(rowType.name) + ids,
        ).use {
            var n = 0
            while (it.moveToNext()) {
                storeLogic(it.getString(0), it.getString(1))
                n++
            }
            n
        }
    }

    /** Keeps the posts' JSON, by id. */
    fun saveRawJson(rowType: RowType, jsonById: Map<String, String>) {
        val w = db.writableDatabase
        w.beginTransaction()
        try {
            jsonById.forEach { (did, json) ->
                w.insertWithOnConflict("raw_data", null, contentValuesOf("row_type" to rowType.name, "did" to did, "json" to json), SQLiteDatabase.CONFLICT_REPLACE)
            }
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
        logger.dd("saved ${jsonById.size} raw data")
    }
}
