/*
 * Checks AccountRepository's persistence: three adds under one account id, two for Twitter and one
 * for Mastodon, then a second repository on the same app reads them back. The second Twitter add
 * replaces the first in its place, so the order is a2 then m. The Mastodon entry stays apart
 * because its instance differs, and the lookup by the Twitter instance returns the newer token t2.
 */
package com.fennoria.auth_api

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    @Test
    fun accountsAreKeptAndAStoredOneIsReplacedInItsPlace() {
        val app = RuntimeEnvironment.getApplication()
        val repo = AccountRepository(app)
        repo.addNewAccount(AccountId("1"), ScreenName("a"), InstanceName.twitter, "t1", "s", null, null, ServiceType.Twitter)
        repo.addNewAccount(AccountId("1"), ScreenName("m"), InstanceName("mastodon.example"), "t", "s", null, null, ServiceType.Mastodon)
        repo.addNewAccount(AccountId("1"), ScreenName("a2"), InstanceName.twitter, "t2", "s", null, null, ServiceType.Twitter)
        val again = AccountRepository(app)
        assertEquals(listOf("a2", "m"), again.accounts.map { it.screenName.value })
        assertEquals(1, again.getAccountCount(ServiceType.Mastodon))
        assertEquals("t2", again.getAccountByAccountId(AccountId("1").withTwitterInstance)?.token)
    }
}
