/*
 * Runs Mastodon and Misskey accounts through the main screen. Posts are seeded on Host's fediverse
 * server, accounts are added with host.account, and CmpActivity is started so its panes fetch from
 * that server. Checks read rendered texts, fields or extras of the foreground activity, log
 * entries and toasts. Since posts persist across tests, every check filters texts by the test's
 * own prefix.
 */
package com.fennoria.pf_timeline.timeline

import android.content.Intent
import android.net.Uri
import com.fennoria.Host
import com.fennoria.android_app_base.imageviewer.ImageViewerActivity
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.tortafen.cmp.CmpActivity
import com.tortafen.cmp.CmpPublishActivity
import com.tortafen.cmp.Deck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.FediverseStandInServer.Service.Mastodon
import standin.FediverseStandInServer.Service.Misskey
import com.tortafen.cmp.LaunchRequest

/** Mastodon and Misskey accounts: their panes, fed by the stand-in's instances (whose posts stay from test to test), and posting. */
@RunWith(RobolectricTestRunner::class)
class FediverseTimelineTest {
    private val host = Host()
    private val fediverse = host.fediverse
    /**
     * This getter fetches the Deck from Koin on each use rather than once when the test is
     * constructed.
     */
    private val deck get() = KoinJavaComponent.get<Deck>(Deck::class.java)

    private fun mainScreen() {
        host.start(Intent(host.app, CmpActivity::class.java))
        host.settle()
    }

    /**
     * Only texts with the test's prefix count, because posts from other tests remain on the
     * server.
     */
    private fun posts(prefix: String) = host.texts().filter { it.startsWith(prefix) }

    @Test
    fun aMastodonAccountsHomePaneShowsTheInstancesPostsNewestFirst() {
        (1..2).forEach { fediverse.post(Mastodon, "bob", "toot $it") }
        host.account(Mastodon, "alice")
        mainScreen()
        // Home panes list newest first, so "toot 2" comes before "toot 1".
        assertEquals(listOf("toot 2", "toot 1"), posts("toot"))
    }

    @Test
    fun aPhotoOfATootOpensInTheViewer() {
        // The returned post carries the id of its single attachment, which is used to build the
        // expected path.
        val toot = fediverse.post(Mastodon, "bob", "photo of bob", 1)
        host.account(Mastodon, "alice")
        mainScreen()
        host.click("photo 1")
        host.settle()
        val viewer = host.foreground as ImageViewerActivity
        // The viewer receives its data as JSON in PARAM_JSON. Escaped slashes are undone before
        // searching for the path built from the attachment id.
        assertTrue("/media/${toot.media.single()}.png" in viewer.intent.getStringExtra("PARAM_JSON")!!.replace("\\/", "/"))
    }

    @Test
    fun composeFromAMastodonPaneOpensThePostScreenForItsAccount() {
        host.account(Mastodon, "alice")
        mainScreen()
        host.click("Menu")
        host.settle()
        host.click("Compose")
        host.settle()
        // The post screen must be bound to alice's id on the server, because she is the account of
        // the pane the menu came from.
        assertEquals(fediverse.user(Mastodon, "alice").id, (host.foreground as CmpPublishActivity).accountId.accountId.value)
        assertTrue("From @alice" in host.texts())
    }

    @Test
    fun aMisskeyHomePaneComesBackAtTheNoteItKeptByItsIdInTheDatabase() {
        (1..3).forEach { fediverse.post(Misskey, "dave", "kept note $it") }
        // The last post in the list is the newest, "kept note 3", which is the note the pane shows
        // on top.
        val top = fediverse.posts(Misskey).last()
        host.account(Misskey, "carol")
        mainScreen()
        assertEquals(listOf("kept note 3", "kept note 2", "kept note 1"), posts("kept note"))
        // Leaving and starting the main screen again makes the pane rebuild its rows from the
        // database.
        host.back()
        host.settle()
        // Clearing the log first means the checks below only see messages from the second start.
        ShadowLog.clear()
        mainScreen()
        // The database keeps the note's id as a number: the pane finds the note again by it
        assertTrue(ShadowLog.getLogsForTag("FennoRia").any { "rows from the database" in it.msg })
        // Position 0 must be logged with the newest note's own Misskey id, so the number kept in
        // the database was turned back into the same id.
        assertTrue(ShadowLog.getLogsForTag("FennoRia").any { "pos[0] did[DataId(did=${top.id})]" in it.msg })
        assertEquals("kept note 3", posts("kept note").first())
    }

    @Test
    fun aSearchPaneOfEachServiceListsThePostsThatHoldItsWords() {
        for (service in listOf(Mastodon, Misskey)) {
            fediverse.post(service, "bob", "found hello")
            fediverse.post(service, "bob", "found nothing")
        }
        host.account(Mastodon, "alice")
        host.account(Misskey, "carol")
        mainScreen()
        for (type in listOf(PaneType.MST_SEARCH, PaneType.MKY_SEARCH)) {
            // Opens a pane of the given search type for the first account of the matching service,
            // so each search runs on its own service.
            deck.open(LaunchRequest(emptyList(), deck.value.first { it.serviceType == type.serviceType }.accountKey, type, null))
            host.settle()
            host.type("hello")
            host.click("Search")
            host.settle()
            // The pane type's name is the failure message, which tells which service's search
            // failed.
            assertEquals(type.name, listOf("found hello"), posts("found"))
        }
    }

    @Test
    fun aTootAndANoteWithTheirImagesReachTheirInstances() {
        host.account(Mastodon, "alice")
        host.account(Misskey, "carol")
        val photo = "content://com.example.photos/fediverse"
        // Registers a readable stream for the content URI so the post screen can read the shared
        // image's bytes.
        shadowOf(host.app.contentResolver).registerInputStream(Uri.parse(photo), "png".byteInputStream())
        // Starts the post screen as a share target with the text and one image URI, then settles
        // before returning.
        fun share(text: String) = host.start(
            Intent(host.app, CmpPublishActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)
                .putStringArrayListExtra("SHARE_STREAM_URIS", arrayListOf(photo)),
        ).also { host.settle() }
        share("a toot with a photo")
        host.click("Post")
        host.settle()
        share("a note with a photo")
        // Tapping the "From @alice" label switches the sending account, here to carol on Misskey,
        // as the loop below expects.
        host.click("From @alice")
        host.settle()
        host.click("Post")
        host.settle()

        for ((service, name) in listOf(Mastodon to "alice", Misskey to "carol")) {
            val post = fediverse.posts(service).last()
            // Each service's newest post must come from the expected account, hold the shared text
            // and carry exactly one media item.
            assertEquals(listOf(name, "a ${if (service == Mastodon) "toot" else "note"} with a photo", "1"), listOf(post.user.name, post.text, "${post.media.size}"))
        }
    }

    @Test
    fun aTokenThatTheInstanceRefusesShowsItsError() {
        val accounts = KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java)
        // Each account gets a token its instance refuses and its own instance host.
        accounts.addNewAccount(AccountId("1"), ScreenName("mallory"), InstanceName("mastodon.example"), "no-such-token", "", null, null, ServiceType.Mastodon)
        accounts.addNewAccount(AccountId("2"), ScreenName("trudy"), InstanceName("misskey.example"), "no-such-token", "", null, null, ServiceType.Misskey)
        mainScreen()
        // Starting the main screen surfaces the Mastodon error first. The Misskey error only shows
        // once that account's home pane is opened.
        assertEquals("The access token is invalid", ShadowToast.getTextOfLatestToast())
        host.click("@trudy Home")
        host.settle()
        assertEquals("Credential required.", ShadowToast.getTextOfLatestToast())
    }
}
