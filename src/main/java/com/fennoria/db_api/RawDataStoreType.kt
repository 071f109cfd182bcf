/*
 * Maps stored integer codes to data store kinds, falling back to Unknown.
 */
package com.fennoria.db_api

enum class RawDataStoreType(val rawValue: Int) {
    Unknown(0),
    SQLite(1),
    Realm(2),
    ;

    companion object {

        fun fromInt(value: Int) = values().firstOrNull { it.rawValue == value } ?: Unknown
    }
}
