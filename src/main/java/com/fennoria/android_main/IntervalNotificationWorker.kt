/*
 * Runs as periodic WorkManager work, one account at a time in stored order, reporting each step
 * through report. report appends a time-stamped line to a progress buffer that lives as long as
 * this worker instance, then publishes a copy of the whole buffer. Per-account since-ids and the
 * next-run time are kept in PrefUtil's shared preferences.
 */
package com.fennoria.android_main

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fennoria.R
import com.fennoria.android_main.ui.IntentAccepterForNotification
import com.fennoria.auth_api.Account
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterException
import com.tortafen.cmp.SyncService
import com.tortafen.cmp.WorkerStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The interval notification's periodic work: loads the stored accounts' new home timeline posts
 * through their clients, notifies each account's new ones (a tap opens its home pane), publishes
 * its progress (SyncService.workerStatus, for the viewer) and records when the next run is due.
 */
class IntervalNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {
    private val logger = MyLogger("[IntervalNotificationWorker] ")
    private val prefs = PrefUtil.getSharedPreferences()
    private val progress = SpannableStringBuilder()

    override suspend fun doWork(): Result {
        // A missing or non-numeric value falls back to 15 min. For example, "30" gives nextRunAt =
        // now + 1,800,000 ms. It is computed once, so every report in a run carries the same due
        // time.
        val minutes = prefs.getString("NotificationIntervalMinutes", null)?.toLongOrNull() ?: 15L
        val nextRunAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes)
        for (account in get<AccountRepository>().accounts) {
            val name = "@" + account.screenName.value
            // Accounts of other services are reported and skipped, because only Twitter has a
            // client here.
            if (account.serviceType != ServiceType.Twitter) {
                report(name + ": no client for " + account.serviceType, nextRunAt, true)
                continue
            }
            report("$name: loading", nextRunAt, true)
            try {
                val posts = loadNewPosts(account)
                report("$name: ${posts.size} new", nextRunAt, true)
                if (posts.isNotEmpty()) notify(account, posts)
            } catch (e: TwitterException) {
                report("$name: ${e.errorMessage ?: e.message}", nextRunAt, true)
            }
        }
        prefs.edit().putLong("NextWorkerRunAt", nextRunAt).apply()
        // running is false only here, which marks the run as finished for the viewer.
        report("done", nextRunAt, false)
        return Result.success()
    }

    /** The home timeline's posts since the newest one seen before (all of it on the first run); keeps the newest id. */
    private fun loadNewPosts(account: Account): List<Status> {
        // The key holds both the instance and the account id, so each account keeps its own
        // position.
        val key = "IntervalNotificationSinceId/" + account.accountIdWIN.instanceName.value + "/" + account.accountIdWIN.accountId.value
        val sinceId = prefs.getLong(key, 0L)
        val twitter = Twitter4JUtil.getTwitterInstance(account.accountIdWIN.accountId)
        // A stored 0 (the first run) means no since-id, so the default page is loaded.
        val posts = twitter.getHomeTimeline(if (sinceId > 0) Paging(sinceId) else Paging())
        // The highest id is stored, whatever order the posts come in. For example, ids 105, 110
        // and 107 store 110.
        if (posts.isNotEmpty()) prefs.edit().putLong(key, posts.maxOf { it.id }).apply()
        return posts
    }

    private fun notify(account: Account, posts: List<Status>) {
        val id = account.accountIdWIN
        val tap = Intent(applicationContext, IntentAccepterForNotification::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("NOTIFICATION_TYPE", 1)
            .putExtra("PANE_TYPE", PaneType.TW_HOME.key)
            .putExtra("ACCOUNT_ID", id.accountId.value)
            .putExtra("ACCOUNT_INSTANCE_NAME", id.instanceName.value)
        val title = applicationContext.getString(R.string.interval_notification_new_posts, "@" + account.screenName.value, posts.size)
        val newest = posts.maxBy { it.id }
        // The account id's hash is both the notification id and the PendingIntent request code, so
        // a later run replaces this account's notification.
        get<Notifier>().notify(id.hashCode(), title, "@" + newest.user.screenName + ": " + newest.text, tap)
    }

    /** Adds the line, after its time in small print, to the progress that the viewer shows. */
    private fun report(line: String, nextRunAt: Long, running: Boolean) {
        logger.ii(line)
        val start = progress.length
        progress.append(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()))
        // The 0.8 size covers only the time stamp, and EXCLUSIVE_EXCLUSIVE stops it from spreading
        // over the text appended after it.
        progress.setSpan(RelativeSizeSpan(0.8f), start, progress.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        progress.append(" ").append(line).append("\n")
        val enabled = prefs.getBoolean("UseIntervalNotification", false)
        // A copy is published, so later appends don't change a status already handed out.
        get<SyncService>().workerStatus.value = WorkerStatus(SpannableString(progress), nextRunAt, enabled, running)
    }
}
