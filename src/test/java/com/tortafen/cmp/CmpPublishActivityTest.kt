/*
 * Exercises the posting activity under Robolectric through Host. Logins go through the OAuth
 * activity against the host's server, shares arrive as ACTION_SEND intents, and posts are checked
 * in the server's list of posts. The tests cover a post with an image, a cross-post to the
 * accounts chosen, a component alias that picks a service's own screen, and the restore of a
 * failed draft, which needs its account to be stored first.
 */
package com.tortafen.cmp

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.fennoria.Host
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.publish_cross.CrossPostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CmpPublishActivityTest {
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Logs users in through the stand-in, as the login screen does. */
    private fun login(vararg names: String) = names.forEach { name ->
        host.server.signIn(name)
        host.start(host.intentOf(listOf("com.fennoria.login_tw.OAuthActivity", "--es", "CallbackUrl", "fennoria://oauth/twitter")))
        host.settle()
    }

    private fun open(intent: Intent): CmpPublishActivity {
        host.start(intent)
        host.settle()
        return host.foreground as CmpPublishActivity
    }

    private fun share(text: String) = Intent(app, CmpPublishActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun aPostWithItsImageReachesTheStandIn() {
        login("alice")
        // The content resolver answers this URI with a short stream, so the share carries one
        // image for the post to upload.
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://com.example.photos/1"), "png".byteInputStream())
        open(share("hello").putStringArrayListExtra("SHARE_STREAM_URIS", arrayListOf("content://com.example.photos/1")))
        host.click("Post")
        host.settle()
        val post = host.server.posts().last()
        assertEquals("hello" to "alice", post.text to post.user.screenName)
        assertEquals(1, post.mediaIds.size)
        assertEquals("Posted.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCrossPostGoesToEachAccountChecked() {
        login("alice", "bob")
        // Counting the posts first leaves out any post made before this cross-post.
        val before = host.server.posts().size
        open(share("both"))
        host.click("Cross-post")
        host.settle()
        assertTrue(host.foreground is CrossPostActivity)
        // The posting account needs no click to be included, so clicking @bob adds the second
        // account.
        host.click("@bob")
        host.click("Post")
        host.settle()
        assertEquals(listOf("alice", "bob"), host.server.posts().drop(before).map { it.user.screenName }.sorted())
    }

    @Test
    fun aLegacyAliasPostsThroughTheServicesOwnScreen() {
        // An explicit component with a name other than CmpPublishActivity; the activity reads it
        // as LegacyAlias and takes the service type checked below.
        val alias = Intent().setComponent(ComponentName(app, "com.fennoria.publish_mst.TootComposeActivity"))
            .putExtra("ACCOUNT_ID", "5").putExtra("BODY", "toot")
        val activity = open(alias)
        assertEquals(PublishMode.LegacyAlias to ServiceType.Mastodon, activity.publishMode to activity.serviceType)
        // The intent has an ACCOUNT_ID but no INSTANCE_NAME, and the account id prints as "5@".
        assertEquals("5@", activity.accountId.toString())
        host.click("Post")
        host.settle()
        // With no publish screen for that service type, Post logs the fact and finishes the
        // activity.
        assertTrue(activity.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("FennoRia").any { it.msg.endsWith("no publish screen for Mastodon") })
    }

    @Test
    fun anErrorRestoreNeedsAStoredTwitterAccount() {
        val restore = Intent(app, CmpPublishActivity::class.java).putExtra("RESTORE_DRAFT_KEY", 3L)
            .putExtra("ERROR_MESSAGE", "rate limited").putExtra("ACCOUNT_ID", "1").putExtra("INSTANCE_NAME", "twitter.com")
        // While no matching account is stored, the same restore intent yields no publishRequest.
        assertNull(open(restore).publishRequest)
        KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java)
            .addNewAccount(AccountId("1"), ScreenName("a"), InstanceName.twitter, "t", "s", null, null, ServiceType.Twitter)
        val activity = open(restore)
        assertEquals(PublishMode.ErrorRestore, activity.publishMode)
        // The restored screen shows the saved error message and the screen name of the stored
        // account.
        assertTrue("rate limited" in host.texts() && "From @a" in host.texts())
    }
}
