package com.fennoria.android_main

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fennoria.common.util.PrefUtil
import java.util.concurrent.TimeUnit

/** The interval notification's periodic work; each run records when the next one is due. */
class IntervalNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val prefs = PrefUtil.getSharedPreferences()
        val minutes = prefs.getString("NotificationIntervalMinutes", null)?.toLongOrNull() ?: 15L
        prefs.edit().putLong("NextWorkerRunAt", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes)).apply()
        return Result.success()
    }
}
