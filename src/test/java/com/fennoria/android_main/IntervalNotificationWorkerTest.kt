/*
 * Checks IntervalNotificationWorker end to end. An account is signed in through OAuthActivity's
 * callback, posts are made on the host's server, and the worker runs once. The test then reads the
 * posted notification, its tap intent, the SyncService progress message and the next-run
 * preference. The second test runs the worker twice, so the first run has already seen the
 * timeline, and adds an account whose token the server refuses before the second run.
 */
package com.fennoria.android_main

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.ListenableWorker
import com.fennoria.Host
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.login_tw.OAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.tortafen.cmp.SyncService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IntervalNotificationWorkerTest {
    private val host = Host()
    private val manager get() = host.app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager).allNotifications
    /**
     * Reads the latest worker status message from SyncService; the !! throws if no status has been
     * published yet, so it is only read after a run.
     */
    private val progress get() = KoinJavaComponent.get<SyncService>(SyncService::class.java).workerStatus.value!!.message.toString()

    /**
     * Signing in on the server first lets the callback delivered to OAuthActivity complete the
     * login for that screen name.
     */
    private fun login(screenName: String) {
        host.server.signIn(screenName)
        host.start(host.intentOf(listOf(OAuthActivity::class.java.name, "--es", "CallbackUrl", "fennoria://oauth/twitter")))
        host.settle()
    }

    /**
     * -n with the worker's class name makes host.work run that worker directly.
     */
    private fun work() = host.work(host.intentOf(listOf("-n", IntervalNotificationWorker::class.java.name)))

    @Test
    fun aNewPostOfAStoredAccountIsNotifiedAndItsTapOpensTheAccountsHome() {
        login("alice")
        val alice = KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java).accounts.single().accountIdWIN
        // bob's post is the one quoted in the notification text.
        host.server.post(host.server.signIn("bob"), "hello")
        PrefUtil.getSharedPreferences().edit().putString("NotificationIntervalMinutes", "30").apply()
        // Taken before the run as the lower bound for the next-run time: at least before plus 30
        // minutes.
        val before = System.currentTimeMillis()
        assertEquals(ListenableWorker.Result.success(), work())
        val n = notifications.single()
        // The first run takes the timeline's first page: the server's posts, of this test and the ones before (20 at most)
        val count = minOf(host.server.posts().size, 20)
        assertEquals("@alice: $count new posts", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("@bob: hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the Intent the PendingIntent was built from, so its component and extras
        // can be checked.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("com.fennoria.android_main.ui.IntentAccepterForNotification", tap.component!!.className)
        assertEquals(1, tap.getIntExtra("NOTIFICATION_TYPE", 0))
        assertEquals("tw_home", tap.getStringExtra("PANE_TYPE"))
        assertEquals(alice.accountId.value, tap.getStringExtra("ACCOUNT_ID"))
        assertEquals("twitter.com", tap.getStringExtra("ACCOUNT_INSTANCE_NAME"))
        // The trailing newline pins the exact count, so @alice: 2 new can't match a line reading
        // @alice: 20 new.
        assertTrue(progress.contains("@alice: $count new\n"))
        assertTrue(PrefUtil.getSharedPreferences().getLong("NextWorkerRunAt", -1) >= before + TimeUnit.MINUTES.toMillis(30))
    }

    @Test
    fun aPostSeenBeforeAndAnAccountTheServerRefusesAreNotNotified() {
        login("alice")
        host.server.post(host.server.signIn("bob"), "hello")
        // The first run takes the page, so the later run finds only posts newer than it.
        work()
        // Removes the first run's notification, so the emptiness check sees only the second run.
        manager.cancelAll()
        // carol is added straight to the repository with the token revoked; the worker still
        // succeeds and reports the server's error for her in the progress message.
        KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java)
            .addNewAccount(AccountId("77"), ScreenName("carol"), InstanceName.twitter, "revoked", "s", null, null, ServiceType.Twitter)
        assertEquals(ListenableWorker.Result.success(), work())
        assertTrue(notifications.isEmpty())
        assertTrue(progress.contains("@alice: 0 new\n"))
        assertTrue(progress.contains("@carol: Invalid or expired token.\n"))
    }
}
