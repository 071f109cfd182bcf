package com.fennoria.android_main

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.fennoria.R
import com.fennoria.common.util.PrefUtil
import org.koin.java.KoinJavaComponent
import java.util.concurrent.TimeUnit
import com.fennoria.Logger
import com.tortafen.cmp.WorkScheduler

/** StartupReceiver's logging: 2 makes its logger; 1 the log line of the interval that Logger.schedule hands it. */
class StartupLogFactory(private val id: Byte) : () -> Any, (Long) -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        2 -> Logger("StartupReceiver")
        else -> throw IllegalArgumentException("StartupLogFactory $id")
    }

    override fun invoke(intervalMillis: Long): Any = when (id.toInt()) {
        1 -> "default interval: ${TimeUnit.MILLISECONDS.toMinutes(intervalMillis)} min"
        else -> throw IllegalArgumentException("StartupLogFactory $id")
    }
}

/** StartupReceiver's injected notifier (14). */
class NotifierFactory(private val owner: Any, private val id: Byte) : () -> Any {
    override fun invoke(): Any = when (id.toInt()) {
        14 -> KoinJavaComponent.get<Notifier>(Notifier::class.java)
        else -> throw IllegalArgumentException("NotifierFactory $id")
    }
}

/** Posts the app's notifications, on the auto-updates channel; a tap starts [Notifier.notify]'s intent. */
class Notifier(private val context: Context) {
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!

    fun createChannel() {
        val name = context.getString(R.string.config_notification_category_auto_updates)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun notify(id: Int, title: String, text: String, tap: Intent) {
        createChannel()
        val pending = PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
        Log.i("Notifier", "notified: $title: $text")
    }

    companion object {
        const val CHANNEL_ID = "auto_updates"
    }
}

/** Schedules the interval notification worker every [schedule]'s interval, as the unique work of WorkScheduler. */
class IntervalNotification(private val logger: Logger, private val context: Context) {
    /** [replace]: a scheduled work takes the new interval (else it is kept as it is); records NextWorkerRunAt. */
    fun schedule(intervalMillis: Long, replace: Boolean) {
        val request = PeriodicWorkRequestBuilder<IntervalNotificationWorker>(intervalMillis, TimeUnit.MILLISECONDS)
            .setInitialDelay(intervalMillis, TimeUnit.MILLISECONDS).build()
        val policy = if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WorkScheduler.WORK_NAME, policy, request)
        PrefUtil.getSharedPreferences().edit().putLong("NextWorkerRunAt", System.currentTimeMillis() + intervalMillis).apply()
        logger.info("interval notification scheduled every ${TimeUnit.MILLISECONDS.toMinutes(intervalMillis)} min")
    }
}

/** What the app needs before its background work after a boot: the notification channel. */
object StartupHelper {
    @JvmStatic
    fun prepare(logger: Logger) {
        KoinJavaComponent.get<Notifier>(Notifier::class.java).createChannel()
        logger.info("notification channel ready")
    }
}
