package com.fennoria.core.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SaveFileDisplayNameProvider {
    /** The name a post's media item is saved under: its user, its date and its place among the post's media, e.g. "bob_20250102-030405_1". */
    fun createDisplayName(createdAt: Date, screenName: String?, index: Int) =
        (screenName ?: "media") + "_" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(createdAt) + "_" + (index + 1)
}
