/*
 * Exercises the trampoline activities that accept shares, app shortcuts and notification taps.
 * Each test starts intents built from am-style words and reads where they land: the publish
 * screen's shared text, images and mode, or the current pane of the deck in CmpActivity. Accounts
 * are added straight to AccountRepository to change the route a trampoline takes. The deck getters
 * read the Deck from Koin on each use, so they reflect the latest start.
 */
package com.fennoria.android_main.ui

import android.content.Intent
import android.net.Uri
import com.fennoria.Host
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.login_tw.OAuthActivity
import com.tortafen.cmp.CmpActivity
import com.tortafen.cmp.CmpPublishActivity
import com.tortafen.cmp.Deck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import com.tortafen.cmp.PublishMode

@RunWith(RobolectricTestRunner::class)
class TrampolinesTest {
    private val host = Host()
    private val deck get() = KoinJavaComponent.get<Deck>(Deck::class.java)
    /**
     * The pane of the tab at the current index; it throws if that index is outside the tabs.
     */
    private val currentPane get() = deck.tabs.value[deck.current.value].pane

    /**
     * Twitter accounts get the twitter instance and the others m.example, which the Mastodon
     * notification case passes as ACCOUNT_INSTANCE_NAME.
     */
    private fun addAccount(id: String, service: ServiceType = ServiceType.Twitter) =
        KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java)
            .addNewAccount(AccountId(id), ScreenName("u$id"), if (service == ServiceType.Twitter) InstanceName.twitter else InstanceName("m.example"), "t", "s", null, null, service)

    /**
     * Builds the intent from the words with host.intentOf, starts it and settles the looper.
     */
    private fun run(vararg words: String) {
        host.start(host.intentOf(words.toList()))
        host.settle()
    }

    /**
     * The cast fails if the trampoline landed anywhere but the publish screen.
     */
    private val publish get() = host.foreground as CmpPublishActivity

    @Test
    fun aSharedTextFillsThePostScreenAndAnEmptyShareOpensItAsTheWidget() {
        // A plain-text share with no component resolves through the manifest, and its text reaches
        // the publish screen.
        run("-a", Intent.ACTION_SEND, "-t", "text/plain", "--es", Intent.EXTRA_TEXT, "hello")
        assertEquals("hello", publish.sharedText)
        assertTrue("hello" in host.texts())
        // The same accepter started with no text opens the publish screen in Widget mode.
        run(IntentAccepterForText::class.java.name)
        assertEquals(PublishMode.Widget, publish.publishMode)
    }

    @Test
    fun aSharedImageReachesThePostScreenAsMedia() {
        // A single stream URI arrives as a one-item list; the --eua form below passes two
        // comma-separated URIs, and both arrive.
        run("-a", Intent.ACTION_SEND, "-t", "image/png", "--eu", Intent.EXTRA_STREAM, "content://com.example.photos/1")
        assertEquals(listOf("content://com.example.photos/1"), publish.sharedImageUris)
        run("-a", Intent.ACTION_SEND_MULTIPLE, "-t", "image/png", "--eua", Intent.EXTRA_STREAM, "content://com.example.photos/1,content://com.example.photos/2")
        assertEquals(2, publish.sharedImageUris.size)
    }

    @Test
    fun aStatusUrlOpensTheConversationForATwitterAccountElseThePostScreen() {
        // With no accounts yet, even a status URL falls back to the publish screen.
        run("-a", Intent.ACTION_SEND, "-t", "text/plain", "--es", Intent.EXTRA_TEXT, "https://x.com/a/status/42")
        assertTrue(host.foreground is CmpPublishActivity)
        addAccount("7", ServiceType.Mastodon)
        addAccount("1")
        // With both a Mastodon and a Twitter account stored, the status URL opens a Twitter
        // conversation pane whose arguments are the id 42 followed by the auto-search flag.
        run("-a", Intent.ACTION_SEND, "-t", "text/plain", "--es", Intent.EXTRA_TEXT, "https://twitter.com/a/status/42")
        assertTrue(host.foreground is CmpActivity)
        assertEquals(PaneType.TW_CONVERSATION, currentPane.paneType)
        assertEquals("42 AUTO_SEARCH_REPLY_TWEETS=1", currentPane.arguments)
        // The dots are literal: twitterXcom is no status URL
        run("-a", Intent.ACTION_SEND, "-t", "text/plain", "--es", Intent.EXTRA_TEXT, "https://twitterXcom/a/status/43")
        assertTrue(host.foreground is CmpPublishActivity)
    }

    @Test
    fun aWebIntentUrlBecomesTheBody() {
        val url = "see https://x.com/intent/tweet?text=Hi%20there&url=https%3A%2F%2Fa.b&hashtags=x,y&text=ignored"
        run("-a", Intent.ACTION_SEND, "-t", "text/plain", "--es", Intent.EXTRA_TEXT, url, "--es", Intent.EXTRA_SUBJECT, "s")
        assertEquals("Hi there\nhttps://a.b\n#x #y", publish.sharedText)
    }

    @Test
    fun eachShortcutReachesItsScreen() {
        addAccount("1")
        // tweet opens the publish screen in Widget mode, toot in Shortcut mode, and search opens
        // the Twitter search pane; another host is passed on with the same data string and lands
        // on CmpActivity.
        run("-d", "fennoria://tweet", IntentAcceptorForAppShortcuts::class.java.name)
        assertEquals(PublishMode.Widget, publish.publishMode)
        run("-d", "fennoria://toot", IntentAcceptorForAppShortcuts::class.java.name)
        assertEquals(PublishMode.Shortcut, publish.publishMode)
        run("-d", "fennoria://search", IntentAcceptorForAppShortcuts::class.java.name)
        assertEquals(PaneType.TW_SEARCH, currentPane.paneType)
        run("-d", "fennoria://other", IntentAcceptorForAppShortcuts::class.java.name)
        assertEquals("fennoria://other", host.started.last().dataString)
        assertTrue(host.foreground is CmpActivity)
    }

    @Test
    fun eachNotificationTypeOpensItsPaneTabsOrLogin() {
        addAccount("1")
        addAccount("2", ServiceType.Mastodon)
        val n = IntentAccepterForNotification::class.java.name
        // Type 2 with PANE_TYPE opens that pane for account 1; its tab id is kept for the TAB_IDS
        // case below.
        run(n, "--ei", "NOTIFICATION_TYPE", "2", "--es", "PANE_TYPE", "tw_search", "--es", "ACCOUNT_ID", "1")
        assertEquals(PaneType.TW_SEARCH, currentPane.paneType)
        val searchTab = deck.tabs.value[deck.current.value].tabId.value
        // Type 202, with the Mastodon account and its instance, opens that account's home pane.
        run(n, "--ei", "NOTIFICATION_TYPE", "202", "--es", "ACCOUNT_ID", "2", "--es", "ACCOUNT_INSTANCE_NAME", "m.example")
        assertEquals(PaneType.MST_HOME, currentPane.paneType)
        // 99 is no tab of the deck, and the current pane ends up as the search tab given second.
        run(n, "--ei", "NOTIFICATION_TYPE", "201", "--esa", "TAB_IDS", "99,$searchTab", "--es", "ACCOUNT_ID", "1")
        assertEquals(PaneType.TW_SEARCH, currentPane.paneType)
        // Even with no TAB_IDS and no account, the tap lands on the main activity.
        run(n, "--ei", "NOTIFICATION_TYPE", "201")
        assertTrue(host.foreground is CmpActivity)
        // The browser is signed in as no one (other tests may leave a user): the login page shows
        host.server.signOut()
        // Type 3 for account 1 ends in a start of OAuthActivity, which shows the login page.
        run(n, "--ei", "NOTIFICATION_TYPE", "3", "--es", "ACCOUNT_ID", "1")
        assertEquals(OAuthActivity::class.java.name, host.started.last().component?.className)
    }
}
