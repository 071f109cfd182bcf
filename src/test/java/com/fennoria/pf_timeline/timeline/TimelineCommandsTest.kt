/*
 * Drives timeline commands through the UI as a user would. alice logs in through the OAuth
 * callback, which opens the main screen, and step clicks labelled views with a settle after each.
 * Search tests open a TW_SEARCH pane through the Deck and take its EditText from the foreground
 * activity. Results are read from texts, the EditText, preferences, the app's log messages,
 * started intents and the foreground activity.
 */
package com.fennoria.pf_timeline.timeline

import android.content.Intent
import android.widget.EditText
import com.fennoria.Host
import com.fennoria.R
import com.fennoria.android_app_base.imageviewer.ImageViewerActivity
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.PaneType
import com.fennoria.login_tw.OAuthActivity
import com.fennoria.movieplayer.MoviePlayerActivity
import com.tortafen.cmp.CmpPublishActivity
import com.tortafen.cmp.Deck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import com.tortafen.cmp.LaunchRequest

/** The timeline's commands, as a user gives them: the search bar, the command button, a post's tap and long tap, its media. */
@RunWith(RobolectricTestRunner::class)
class TimelineCommandsTest {
    private val host = Host()
    private val server = host.server
    /**
     * bob is signed in when the test is constructed so his posts can be seeded before alice logs
     * in.
     */
    private val bob = server.signIn("bob")

    private fun login() {
        server.signIn("alice")
        host.start(Intent().setClassName(host.app, OAuthActivity::class.java.name).putExtra("CallbackUrl", "fennoria://oauth/twitter"))
        host.settle()
    }

    /**
     * Each label is clicked and the UI settled before the next click, so a menu opened by one
     * click is present for the next.
     */
    private fun step(vararg clicks: String) = clicks.forEach { host.click(it); host.settle() }

    private fun openSearchPane(): EditText {
        login()
        val deck = KoinJavaComponent.get<Deck>(Deck::class.java)
        deck.open(LaunchRequest(emptyList(), deck.value.first().accountKey, PaneType.TW_SEARCH, null))
        host.settle()
        // requireViewById throws if the search field is missing, so a layout change fails here
        // rather than in a later check.
        return host.foreground!!.requireViewById<EditText>(R.id.search_edit)
    }

    @Test
    fun theSearchBarSearchesItsWordsClearsThemAndUndoesTheClear() {
        server.post(bob, "sbar hit")
        server.post(bob, "sbar")
        val edit = openSearchPane()
        host.type("hit")
        step("Search")
        // Only "sbar hit" holds the searched word, so the plain "sbar" post must be left out.
        assertEquals(listOf("sbar hit"), host.texts().filter { it.startsWith("sbar") })
        // One button clears a filled field and, pressed again on the emptied field, brings the
        // cleared text back.
        step("Clear or undo")
        assertEquals("", edit.text.toString())
        step("Clear or undo")
        assertEquals("hit", edit.text.toString())
    }

    @Test
    fun theQuoteButtonQuotesTheTextOrItsSelectionAndUnquotesIt() {
        val edit = openSearchPane()
        host.type("ab")
        step("Quote")
        assertEquals("\"ab\"", edit.text.toString())
        step("Quote")
        assertEquals("ab", edit.text.toString())
        edit.setText("abc")
        // With only "b" selected, just the selection is quoted, so "abc" becomes a"b"c.
        edit.setSelection(1, 2)
        step("Quote")
        assertEquals("a\"b\"c", edit.text.toString())
        // a selection made backwards (its anchor after the cursor)
        edit.setText("abc")
        edit.setSelection(2, 1)
        step("Quote")
        assertEquals("a\"b\"c", edit.text.toString())
    }

    @Test
    fun composeOpensThePostScreenForThePaneAccountAndReplyFillsTheMention() {
        server.post(bob, "cmp 1")
        login()
        step("Menu", "Compose")
        // Calling signIn("alice") again yields alice's user, whose id must be the post screen's
        // account.
        assertEquals(server.signIn("alice").id.toString(), (host.foreground as CmpPublishActivity).accountId.accountId.value)
        host.back()
        host.settle()
        step("cmp 1", "Reply to @bob")
        // Replying to bob's post prefills the body with his mention followed by a space.
        assertEquals("@bob ", (host.foreground as CmpPublishActivity).body)
        assertTrue("From @alice" in host.texts())
    }

    @Test
    fun forceReloadDeletesThePaneRowsAndFetchesThemAgain() {
        server.post(bob, "fr 1")
        login()
        ShadowLog.clear()
        step("Menu", "Force reload")
        // The log must show the pane's rows being deleted, then a refetch at position -1 whose
        // count equals every post on the server.
        assertTrue(logged("[DB] deleted "))
        assertTrue(logged("fetched [${server.posts().size}] at [-1]"))
        assertEquals(listOf("fr 1"), host.texts().filter { it.startsWith("fr ") })
    }

    @Test
    fun theFirstRetweetOnlyCommandTogglesItsPreference() {
        login()
        step("Menu", "Show only the first retweet of a post")
        assertTrue(PrefUtil.getSharedPreferences().getBoolean("ShowFirstRTOnlyMode", false))
        step("Menu", "Show every retweet")
        // A default of true makes sure the false comes from a stored value and not from a missing
        // key.
        assertEquals(false, PrefUtil.getSharedPreferences().getBoolean("ShowFirstRTOnlyMode", true))
    }

    @Test
    fun aLongTapShowsTheRowDebugMenu() {
        val post = server.post(bob, "dbg 1")
        login()
        // long = true makes this a long tap.
        host.click("dbg 1", long = true)
        host.settle()
        // The debug menu lists the row's post id and its ListData type.
        assertTrue("id:${post.id}" in host.texts())
        assertTrue("ListData.Type:[TW_STATUS]" in host.texts())
    }

    @Test
    fun translatingAPostOfThisEditionTakesMlKitOrTheTranslationApp() {
        server.post(bob, "tr 1")
        login()
        step("tr 1", "Translate")
        assertTrue(logged("ML Kit"))
        // The ML Kit route runs, and its model download fails here, which shows the failure text
        // under the post.
        assertTrue(host.texts().any { it.startsWith("(Failed: Failed to download the translation model") })
        step("tr 1", "Translate in the translation app", "OK")
        // The last started intent goes to the translation app: a PROCESS_TEXT action carrying the
        // post's text.
        val intent = host.started.last()
        assertEquals(Intent.ACTION_PROCESS_TEXT, intent.action)
        assertEquals("tr 1", intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
    }

    @Test
    fun aPhotoOpensTheViewerOnItAndAVideoThePlayerWithItsProperties() {
        // One post carries three photos and another a single video.
        server.post(bob, "media photos", 0, listOf("p1.png", "p2.png", "p3.png"))
        server.post(bob, "media video", 0, listOf("v1.mp4"))
        login()
        step("photo 2")
        assertTrue(host.foreground is ImageViewerActivity)
        // Tapping the second photo opens the viewer at it, counting 2 of 3.
        assertTrue("2 / 3" in host.texts())
        host.back()
        host.settle()
        step("video 1")
        assertTrue(host.foreground is MoviePlayerActivity)
        step("Property")
        val url = server.mediaUrl("v1.mp4")
        // The property dialog must begin with the video's URL from the server and a 5.0 second
        // duration.
        assertTrue(host.texts().any { it.startsWith("URL: $url\nDuration: 5.0 sec") })
    }

    /**
     * Matches the substring against every log entry of the app's tag.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("FennoRia").any { text in it.msg }
}
