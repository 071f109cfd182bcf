/*
 * Keeps which raw data store kind is in use in shared preferences, decoding the stored integer
 * through RawDataStoreType. Call load before reading rawDataStoreType, because the getter only
 * decodes the value held in memory. When that value is Unknown, load works out a kind from an
 * older boolean setting and saves it at once. Setting rawDataStoreType changes memory only, so
 * save must follow to persist it.
 */
package com.fennoria.db_api

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.ConfigValue
import jp.quasatro.util.MyLogger
import jp.quasatro.util.loadBooleanValue
import jp.quasatro.util.loadIntValue
import jp.quasatro.util.saveIntValue
import org.koin.core.component.KoinComponent

object DBConfig: KoinComponent {

    private val logger = MyLogger("[DBConfig]: ")

    // 保存プロパティ定義
    private val rawDataStoreTypeConfigValue = ConfigValue(RawDataStoreType.Unknown.rawValue, "RawDataStoreType")

    // 旧設定値 (残しておく)
    private val useRawDataStoreRealmOldV16 = ConfigValue(true, "UseRawDataStoreRealm")



    var rawDataStoreType: RawDataStoreType
        get() {
            val rawType = rawDataStoreTypeConfigValue.value
            return RawDataStoreType.fromInt(rawType)
        }
        set(value) {
            rawDataStoreTypeConfigValue.value = value.rawValue
        }

    fun load() {
        val sharedPref = PrefUtil.getSharedPreferences()

        // 値の保持
        rawDataStoreTypeConfigValue.loadIntValue(sharedPref)

        // A code of 2 decodes to Realm and skips this block; a code of 0, or any code with no
        // matching entry, decodes to Unknown and enters it.
        if (rawDataStoreType == RawDataStoreType.Unknown) {
            //   Unknownなのは初めて起動したとき or 旧バージョンからの移行時
            //   - 旧バージョンからの移行時は「rawDataStoreTypeConfigValue」は無い
            //   - 初めて起動したときは、「useRawDataStoreRealmOldV16」は無い
            useRawDataStoreRealmOldV16.loadBooleanValue(sharedPref)
            logger.dd("DB形式が不明なので[旧版からの移行]または[新規インストール]の判定を行う: DB形式の古い設定値[" + useRawDataStoreRealmOldV16.value + "]")
            if (useRawDataStoreRealmOldV16.value) {
                // Realmが使われていたか、新規インストールであればRealmにする
                logger.dd(" => 旧設定値が Realm または新規インストールなのでいったん Realm にする")
                rawDataStoreTypeConfigValue.value = RawDataStoreType.Realm.rawValue
            } else {
                // SQLiteが使われていた
                logger.dd(" => 旧設定値が SQLite なので SQLite にする")
                rawDataStoreTypeConfigValue.value = RawDataStoreType.SQLite.rawValue
            }

            // 値の保存
            save()
        }
    }

    /**
     * Writes only the current setting; the old boolean key is never rewritten or removed.
     */
    fun save() {
        PrefUtil.getSharedPreferences().edit {
            rawDataStoreTypeConfigValue.saveIntValue(this)
        }
    }

}
