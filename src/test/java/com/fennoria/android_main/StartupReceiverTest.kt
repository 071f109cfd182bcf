/*
 * Sends the boot-completed broadcast to the manifest's receiver. It then checks the work queued
 * under WorkScheduler.WORK_NAME, the next-run preference and the lines logged under the receiver's
 * tag. The init block empties WorkManager first, because scheduled() would otherwise see work left
 * by other tests.
 */
package com.fennoria.android_main

import android.content.Intent
import androidx.work.WorkManager
import com.fennoria.Host
import com.fennoria.common.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import com.tortafen.cmp.WorkScheduler
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartupReceiverTest {
    private val host = Host()
    private val prefs get() = PrefUtil.getSharedPreferences()

    /** The system's broadcast after a boot, to the receiver that the manifest names for it. */
    private fun boot() {
        host.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.settle()
    }

    private val workManager get() = WorkManager.getInstance(host.app)

    init {
        // WorkManager outlives a test: each starts with no work
        workManager.cancelAllWork().result.get()
        // pruneWork drops the finished and cancelled records too, so an unscheduled name yields an
        // empty list rather than cancelled entries.
        workManager.pruneWork().result.get()
    }

    /**
     * Blocks on the future; the callers' single() then requires exactly one entry.
     */
    private fun scheduled() = workManager.getWorkInfosForUniqueWork(WorkScheduler.WORK_NAME).get()

    private fun logs() = ShadowLog.getLogsForTag("StartupReceiver").map { it.msg }

    @Test
    fun aBootWithTheSettingOnSchedulesTheWorkAtTheSetInterval() {
        prefs.edit().putBoolean("UseIntervalNotification", true).putString("NotificationIntervalMinutes", "30").apply()
        val before = System.currentTimeMillis()
        boot()
        // 30 minutes is a repeat interval of 1,800,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(30), scheduled().single().periodicityInfo!!.repeatIntervalMillis)
        assertTrue(prefs.getLong("NextWorkerRunAt", -1) >= before + TimeUnit.MINUTES.toMillis(30))
        // The last line has the settings' interval, not the preference's
        assertEquals(listOf("start", "notification channel ready", "interval notification scheduled every 30 min", "default interval: 15 min"), logs())
    }

    @Test
    fun aNonNumericIntervalFallsBackTo15Minutes() {
        // "half an hour" is not a number, so the repeat interval becomes 15 minutes, that is
        // 900,000 ms.
        prefs.edit().putBoolean("UseIntervalNotification", true).putString("NotificationIntervalMinutes", "half an hour").apply()
        boot()
        assertEquals(TimeUnit.MINUTES.toMillis(15), scheduled().single().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun withTheSettingOffNothingIsScheduled() {
        // The interval is stored but UseIntervalNotification is not set, so nothing is queued, and
        // the log still ends with the default-interval line.
        prefs.edit().putString("NotificationIntervalMinutes", "30").apply()
        boot()
        assertTrue(scheduled().isEmpty())
        assertEquals("default interval: 15 min", logs().last())
    }
}
