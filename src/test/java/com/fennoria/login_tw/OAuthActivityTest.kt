/*
 * Drives the Twitter OAuth login activity against Host's server. The server is told which user is
 * signed in. OAuthActivity is then started either with a CallbackUrl extra or without one, which
 * takes the PIN path. Results are read from the AccountRepository in Koin and from the foreground
 * activity. Accounts pile up within a test, so repeated logins check deduplication and the
 * per-subscription account limit.
 */
package com.fennoria.login_tw

import android.content.Intent
import android.net.Uri
import com.fennoria.Host
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import com.tortafen.cmp.CmpActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OAuthActivityTest {
    private val host = Host()
    /**
     * This is a getter, so each read resolves the repository from the current Koin context.
     */
    private val accounts get() = GlobalContext.get().get<AccountRepository>()

    private fun login(screenName: String) {
        host.server.signIn(screenName)
        // The "--es" key/value pair passes CallbackUrl as a string extra, which selects the
        // callback flow instead of the PIN flow.
        host.start(host.intentOf(listOf(OAuthActivity::class.java.name, "--es", "CallbackUrl", "fennoria://oauth/twitter")))
        host.settle()
    }

    private fun mainStarted() = host.foreground is CmpActivity

    @Test
    fun theCallbackLogsTheAccountInAndStartsTheMainScreen() {
        login("alice")
        val account = accounts.accounts.single()
        assertEquals(ScreenName("alice"), account.screenName)
        assertEquals(InstanceName.twitter, account.accountIdWIN.instanceName)
        assertEquals("app-consumer-key", account.consumerKey)
        assertTrue(mainStarted())
    }

    @Test
    fun withACustomKeyThePinLogsIn() {
        // A custom consumer key and secret in preferences must end up on the new account in place
        // of the app's key.
        PrefUtil.getSharedPreferences().edit().putString("CustomConsumerKey", "mine").putString("CustomConsumerSecret", "s").apply()
        host.server.signIn("bob")
        host.start(host.intentOf(listOf(OAuthActivity::class.java.name)))
        host.settle()
        host.type("{pin}")
        host.click("OK")
        host.settle()
        assertEquals("mine", accounts.accounts.single { it.screenName == ScreenName("bob") }.consumerKey)
        assertTrue(mainStarted())
    }

    @Test
    fun aSecondLoginOfTheSameAccountAddsNone() {
        login("alice")
        login("alice")
        assertEquals(1, accounts.getAccountCount(ServiceType.Twitter))
    }

    @Test
    fun aNewAccountPastTheLimitIsRefusedButAStoredOneLogsIn() {
        val alice = host.server.signIn("alice")
        // Nine accounts with ids 0 to 8 plus alice make ten Twitter accounts. At that count
        // carol's new login is refused and the count stays at 10.
        repeat(9) { accounts.addNewAccount(AccountId("$it"), ScreenName("u$it"), InstanceName.twitter, "t", "s", null, null, ServiceType.Twitter) }
        // alice is stored under her server id with token "old", so her later login matches a
        // stored account and is not counted as a new one.
        accounts.addNewAccount(AccountId("${alice.id}"), ScreenName("alice"), InstanceName.twitter, "old", "s", null, null, ServiceType.Twitter)
        login("carol")
        assertEquals("No more accounts can be added with this subscription.", ShadowToast.getTextOfLatestToast())
        assertEquals(10, accounts.getAccountCount(ServiceType.Twitter))
        login("alice")
        // Logging in again as a stored account works past the limit and replaces its token.
        assertTrue(accounts.accounts.single { it.screenName == ScreenName("alice") }.token != "old")
    }

    @Test
    fun aCancelledAuthorizationClosesWithoutAnAccount() {
        host.server.signOut()
        host.start(host.intentOf(listOf(OAuthActivity::class.java.name, "--es", "CallbackUrl", "fennoria://oauth/twitter")))
        host.settle()
        // The callback arrives as a VIEW intent carrying denied=1, which is how a refused
        // authorization comes back.
        host.start(Intent(Intent.ACTION_VIEW, Uri.parse("fennoria://oauth/twitter?denied=1")))
        host.settle()
        // An empty foreground means OAuthActivity finished without starting the main screen.
        assertNull(host.foreground)
        assertTrue(accounts.accounts.isEmpty())
    }
}
