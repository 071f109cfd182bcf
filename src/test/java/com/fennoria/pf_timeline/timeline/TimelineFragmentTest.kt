/*
 * Tests TimelineFragment as the main screen shows it. alice logs in through the OAuth callback,
 * bob seeds posts on Host's server, and extra panes are opened through the Deck from Koin. pane()
 * finds the single TimelineFragment in CmpActivity to read its view model rows and pane info.
 * Texts and log lines show what was rendered and which load path ran.
 */
package com.fennoria.pf_timeline.timeline

import android.content.Intent
import com.fennoria.Host
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.login_tw.OAuthActivity
import com.tortafen.cmp.CmpActivity
import com.tortafen.cmp.Deck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import com.tortafen.cmp.LaunchRequest

@RunWith(RobolectricTestRunner::class)
class TimelineFragmentTest {
    private val host = Host()
    private val server = host.server

    /** Alice logs in; the main screen shows her home pane. */
    private fun login() {
        server.signIn("alice")
        host.start(Intent().setClassName(host.app, OAuthActivity::class.java.name).putExtra("CallbackUrl", "fennoria://oauth/twitter"))
        host.settle()
    }

    /** The posts shown whose text starts with [prefix] (the server's posts stay from test to test). */
    private fun posts(prefix: String) = host.texts().filter { it.startsWith(prefix) }

    /**
     * single() fails if none or several timeline fragments are attached, so each check needs
     * exactly one pane on screen.
     */
    private fun pane() = (host.foreground as CmpActivity).supportFragmentManager.fragments.filterIsInstance<TimelineFragment>().single()

    private fun logged(text: String) = ShadowLog.getLogsForTag("FennoRia").any { text in it.msg }

    @Test
    fun theHomePaneShowsPostsNewestFirstAndPullToRefreshKeepsTheTopRowInView() {
        val bob = server.signIn("bob")
        (1..3).forEach { server.post(bob, "home $it") }
        login()
        assertEquals(listOf("home 3", "home 2", "home 1"), posts("home"))
        server.post(bob, "home 4")
        // Pull to refresh fetches "home 4", which was posted after the first load.
        host.pull()
        host.settle()
        // The new post is atop the rows, the one that was on top stays first in view
        val rows = pane().viewModel.mStatusList.filterIsInstance<StatusListData>().map { it.status.text }
        assertEquals(listOf("home 4", "home 3", "home 2", "home 1"), rows.filter { it.startsWith("home") })
        // "home 4" now heads the rows, yet the first shown text is still "home 3", so the view
        // kept the old top row in place.
        assertEquals("home 3", posts("home").first())
        assertTrue(logged("restored original scroll pos"))
    }

    @Test
    fun aNewMainScreenShowsTheRowsFromTheDatabaseBeforeAnyFetch() {
        val bob = server.signIn("bob")
        server.post(bob, "kept 1")
        login()
        // Leaves the main screen, so the post added next only appears if the new start fetches
        // instead of reading the database.
        host.back()
        host.settle()
        server.post(bob, "kept 2")
        ShadowLog.clear()
        host.start(Intent(host.app, CmpActivity::class.java))
        host.settle()
        assertEquals(listOf("kept 1"), posts("kept"))
        assertTrue(logged("rows from the database"))
        // This log line about the automatic reload being cancelled shows no fetch ran on start.
        assertTrue(logged("オートリロードキャンセル"))
    }

    @Test
    fun aSearchPaneListsThePostsThatHoldItsWords() {
        val bob = server.signIn("bob")
        server.post(bob, "found hello")
        server.post(bob, "found nothing")
        login()
        val deck = KoinJavaComponent.get<Deck>(Deck::class.java)
        deck.open(LaunchRequest(emptyList(), deck.value.first().accountKey, PaneType.TW_SEARCH, null))
        host.settle()
        // As the search bar sets its words
        pane().paneInfo.param.searchName = "hello"
        // The pull fetches with the search words that were just set.
        host.pull()
        host.settle()
        assertEquals(listOf("found hello"), posts("found"))
    }

    @Test
    fun aSharedPostOpensItsConversationWithItsRepliesAboveAndTheRepliedToBelow() {
        val bob = server.signIn("bob")
        val first = server.post(bob, "talk 1")
        // carol's post replies to bob's first post, and bob's third post replies to carol's.
        val second = server.post(server.signIn("carol"), "talk 2", first.id)
        server.post(bob, "talk 3", second.id)
        login()
        // Sharing text with the status URL of the middle post opens the conversation around it.
        host.start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://x.com/carol/status/${second.id}"))
        host.settle()
        // The order is the reply, then the shared post, then the post it replied to.
        assertEquals(listOf("talk 3", "talk 2", "talk 1"), posts("talk"))
    }

    @Test
    fun anEmptyTimelineShowsNoRows() {
        login()
        val deck = KoinJavaComponent.get<Deck>(Deck::class.java)
        deck.open(LaunchRequest(emptyList(), deck.value.first().accountKey, PaneType.TW_USER_TWEET, null))
        host.settle()
        // Every text starts with "@alice", so no post rows are shown.
        assertTrue(host.texts().all { it.startsWith("@alice") })
        // The fetch at position -1 returned zero posts.
        assertTrue(logged("[TW_USER_TWEET] fetched [0] at [-1]: InitialOrFollowing"))
    }
}
