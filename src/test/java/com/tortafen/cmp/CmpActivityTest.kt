/*
 * Runs the app's main deck activity under Robolectric through Host. Accounts are added straight
 * into AccountRepository, and settings are written into the shared preferences before or after
 * launch. Each test checks the activity's behaviour from outside: the tabs it shows, how it routes
 * deep links and volume keys, its theme after a night-mode change, the interval-notification work
 * it schedules, and a pending launch it takes up on resume. Results are read from screen texts,
 * log lines of given tags, the Deck and SyncService taken from Koin, and WorkManager.
 */
package com.tortafen.cmp

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.KeyEvent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fennoria.Host
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Theme
import com.fennoria.login_tw.OAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CmpActivityTest {
    private val host = Host()
    private val prefs get() = PrefUtil.getSharedPreferences()
    private val deck get() = KoinJavaComponent.get<Deck>(Deck::class.java)
    /**
     * This is the account that addAccounts adds first, and it is reused as the target of a pending
     * launch.
     */
    private val alice = AccountIdWIN(AccountId("1"), InstanceName.twitter)

    /**
     * Adds two accounts of different service types in a fixed order, so the deck has two home tabs
     * whose order the tests can check.
     */
    private fun addAccounts() {
        val repo = KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java)
        repo.addNewAccount(alice.accountId, ScreenName("alice"), alice.instanceName, "t", "s", null, null, ServiceType.Twitter)
        repo.addNewAccount(AccountId("2"), ScreenName("bob"), InstanceName("mastodon.example"), "t", "s", null, null, ServiceType.Mastodon)
    }

    /**
     * Starts the activity, runs pending work until the host settles, and returns the activity then
     * in the foreground; the cast fails if another screen came on top.
     */
    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), CmpActivity::class.java)): CmpActivity {
        host.start(intent)
        host.settle()
        return host.foreground as CmpActivity
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun theDeckShowsAHomeTabForEachStoredAccount() {
        addAccounts()
        launch()
        // distinct drops repeated texts, so the first two are the home-tab titles, in the order
        // the accounts were added.
        assertEquals(listOf("@alice Home", "@bob Home"), host.texts().distinct().take(2))
        assertTrue("ad consent: status=1" in logs("CmpActivity"))
    }

    @Test
    fun aDesignImportIsPublishedAndAnotherLinkGoesToTheHandlers() {
        // A design-import link is published as given in DeepLinks.designImports rather than sent
        // to a handler.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("fennoria://design/import?id=7")))
        assertEquals("fennoria://design/import?id=7", DeepLinks.designImports.value)
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fennoria://other")))
        assertTrue("Unknown deep link: fennoria://other" in logs("DeepLinks"))
        val taken = mutableListOf<String>()
        // Once a (String) -> Boolean handler is in Koin, a link that DeepLinks doesn't know goes
        // to it and no unknown-link line is logged.
        loadKoinModules(module { single<(String) -> Boolean> { { url: String -> taken.add(url) } } })
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fennoria://next")))
        assertEquals(listOf("fennoria://next"), taken)
        assertFalse("Unknown deep link: fennoria://next" in logs("DeepLinks"))
    }

    @Test
    fun eachVolumeKeySettingGoesWhereTheSwitchSays() {
        addAccounts()
        val activity = launch()
        // Pairs the key-down result with the key-up result, so each assertion checks both halves
        // of a press.
        fun press(keyCode: Int) = activity.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) to
            activity.onKeyUp(keyCode, KeyEvent(KeyEvent.ACTION_UP, keyCode))
        prefs.edit().putString("VolumeUpAction", "NextTab").putString("VolumeDownAction", "ScrollDown").apply()
        // NextTab takes both halves and moves the deck from tab 0 to tab 1; the second account is
        // what gives a tab to move to.
        assertEquals(true to true, press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(1, deck.current.value)
        // The deck takes no scroll: the key-down goes to the system, the key-up is swallowed
        assertEquals(false to true, press(KeyEvent.KEYCODE_VOLUME_DOWN))
        prefs.edit().putString("VolumeUpAction", "SystemVolume").apply()
        // With SystemVolume neither half is taken, so the system handles the volume and the tab
        // stays at 1.
        assertEquals(false to false, press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(1, deck.current.value)
    }

    @Test
    fun aNightModeChangeReappliesTheTheme() {
        // also runs launch before last() is read, so last() is the controller that launch added.
        val controller = host.controllers.also { launch() }.last()
        val night = Configuration(controller.get().resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        // The qualifier makes resources report night mode as well, before the activity receives
        // the new configuration.
        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange(night)
        assertTrue("uiMode changed: NIGHT" in logs("CmpActivity"))
        assertEquals(Theme.dark, Theme.currentTheme)
    }

    @Test
    fun intervalNotificationsFollowTheSetting() {
        prefs.edit().putBoolean("UseIntervalNotification", true).putString("NotificationIntervalMinutes", "30").apply()
        val activity = launch()
        // single fails unless exactly one unique work of that name exists.
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(WorkScheduler.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(logs("CmpActivity").any { it.startsWith("NextWorkerRunAt moved: ") })
        // With cachedEnabled true, scheduleNextRun publishes a worker status whose next run equals
        // the stored NextWorkerRunAt.
        activity.cachedEnabled = true
        activity.scheduleNextRun()
        val status = KoinJavaComponent.get<SyncService>(SyncService::class.java).workerStatus.value!!
        assertTrue(status.enabled && !status.running && status.nextRunAt == prefs.getLong("NextWorkerRunAt", -1))
        // Turning the setting off and relaunching leaves the unique work in a finished state.
        prefs.edit().putBoolean("UseIntervalNotification", false).apply()
        activity.finish()
        host.settle()
        launch()
        assertTrue(WorkManager.getInstance(activity).getWorkInfosForUniqueWork(WorkScheduler.WORK_NAME).get().single().state.isFinished)
    }

    @Test
    fun pendingNotificationWorkRunsAtTheNextResume() {
        // With the server signed out, a pending launch for a stored account ends on the login
        // screen further down.
        host.server.signOut()
        addAccounts()
        val activity = launch()
        // Both fields are read at the next resume. The request opens its search pane, and account
        // 9, which no stored account matches, is logged and then cleared.
        PendingLaunch.request = LaunchRequest(emptyList(), alice, PaneType.TW_SEARCH, null)
        PendingLaunch.account = AccountIdWIN(AccountId("9"), InstanceName.twitter)
        host.controllers.last().pause().resume()
        host.settle()
        assertEquals(PaneType.TW_SEARCH, deck.tabs.value[deck.current.value].pane.paneType)
        assertTrue(logs("CmpActivity").any { it.contains("アカウントが見つからない") })
        assertNull(PendingLaunch.account)
        // A stored account on the signed-out server makes the resume start OAuthActivity with
        // FORCE_LOGIN, while the deck activity stays first in host.controllers.
        PendingLaunch.account = alice
        host.controllers.last().pause().resume()
        host.settle()
        val login = host.started.last()
        assertEquals(OAuthActivity::class.java.name, login.component?.className)
        assertTrue(login.getBooleanExtra("FORCE_LOGIN", false))
        assertEquals(activity, host.controllers.first().get())
    }
}
