package com.fennoria.core.inline_translation

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.MyLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A count of uses per day up to [limit], kept in the preferences under [key] with the day it counts. */
abstract class DailyCounter(private val logger: MyLogger, private val key: String, protected val limit: Long) {
    private val today get() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** Today's count: 0 on a new day. */
    protected val count: Int
        get() = PrefUtil.getSharedPreferences().run { if (getString(key + "Day", null) == today) getInt(key, 0) else 0 }

    fun countUpOfDay() {
        val n = count + 1
        PrefUtil.getSharedPreferences().edit { putString(key + "Day", today).putInt(key, n) }
        logger.dd("$key: [$n/$limit]")
    }
}

/** The cloud translations of the day (a subscription's allowance). */
class InlineTranslationCounter(logger: MyLogger) : DailyCounter(logger, "InlineTranslationCount", 100) {
    val countOfDay get() = count

    fun isExceededDailyLimit() = count >= limit
}

/** The cloud translations tried without a subscription today. */
class InlineTranslationTrialCounter(logger: MyLogger) : DailyCounter(logger, "InlineTranslationTrialCount", 3) {
    fun getLimitCountOfDay() = limit

    fun getCountOfDay() = count

    val isExceededDailyLimit get() = count >= limit
}
