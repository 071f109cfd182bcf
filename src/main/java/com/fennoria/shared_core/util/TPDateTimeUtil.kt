package com.fennoria.shared_core.util

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object TPDateTimeUtil {
    /** The date and time in the device's formats, e.g. "1/2/2026 13:45"; "" for none. */
    fun formatDateTimeText(context: Context, date: Date?): String =
        date?.let { DateFormat.getDateFormat(context).format(it) + " " + DateFormat.getTimeFormat(context).format(it) }.orEmpty()
}
