package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_fediverse.Mastodon4jUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Loads the stored accounts and their users from their instances. */
class AccountLoader(private val logger: MyLogger, private val context: Context) : KoinComponent {
    /** A user as the lists show it. */
    class User(val avatarUrl: String?)

    /**
     * The stored accounts of [serviceTypes] ([accountIdWIN] alone, if given), and the users of the
     * Mastodon and Misskey ones, by account id; one whose instance does not answer has none.
     */
    suspend fun loadAsync(accountIdWIN: AccountIdWIN?, serviceTypes: List<ServiceType>): Pair<List<TPAccount>, Map<String, User>> = withContext(Dispatchers.IO) {
        val accounts = get<AccountRepository>().accounts
            .filter { it.serviceType in serviceTypes && (accountIdWIN == null || it.accountIdWIN == accountIdWIN) }
            .map { TPAccount(it.accountIdWIN, ScreenNameWIN(it.screenName, it.accountIdWIN.instanceName), it.serviceType) }
        val users = accounts.mapNotNull { a ->
            runCatching {
                when (a.serviceType) {
                    ServiceType.Mastodon -> User(Mastodon4jUtil.getMastodonClient(a.accountIdWIN, logger).accounts.verifyCredentials().avatar)
                    ServiceType.Misskey -> User(Misskey4jUtil.getMisskeyInstance(a.accountIdWIN, logger).accounts().i().avatarUrl)
                    else -> null
                }
            }.onFailure { logger.ee(it) }.getOrNull()?.let { a.accountId.value to it }
        }.toMap()
        accounts to users
    }
}
