/*
 * Keeps the logged-in accounts as one JSON list in a private preferences file. Each read of
 * accounts decodes the whole list again, and no copy is kept in memory. addNewAccount decodes the
 * list, replaces or appends one entry, and writes the whole list back. Entries are matched by
 * their AccountIdWIN.
 */
package com.fennoria.auth_api

import android.content.Context
import androidx.core.content.edit
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A logged-in account. [consumerSecret] is null when the secret goes with [consumerKey]
 * (SharedTwitterConsumerKeyUtil.getConsumerSecret).
 */
@Serializable
data class Account(
    val accountIdWIN: AccountIdWIN,
    val screenName: ScreenName,
    val token: String,
    val tokenSecret: String,
    val consumerKey: String?,
    val consumerSecret: String?,
    val serviceType: ServiceType,
)

/** The stored accounts, kept in the app's preferences. */
class AccountRepository(context: Context) {
    private val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    /**
     * A missing key gives an empty list, and each access parses the stored JSON again.
     */
    val accounts: List<Account>
        get() = prefs.getString(KEY, null)?.let { Json.decodeFromString<List<Account>>(it) }.orEmpty()

    fun getAccountByAccountId(accountIdWIN: AccountIdWIN): Account? = accounts.firstOrNull { it.accountIdWIN == accountIdWIN }

    fun getAccountCount(serviceType: ServiceType): Int = accounts.count { it.serviceType == serviceType }

    /** Stores the account; one that is stored already gets the new tokens in its place. */
    fun addNewAccount(
        accountId: AccountId,
        screenName: ScreenName,
        instanceName: InstanceName,
        token: String,
        tokenSecret: String,
        consumerKey: String?,
        consumerSecret: String?,
        serviceType: ServiceType,
    ) {
        val account = Account(AccountIdWIN(accountId, instanceName), screenName, token, tokenSecret, consumerKey, consumerSecret, serviceType)
        val list = accounts.toMutableList()
        // Replacing in place keeps a re-added account at its old index, so the first-stored
        // account stays first, and a new account goes at the end.
        val stored = list.indexOfFirst { it.accountIdWIN == account.accountIdWIN }
        if (stored >= 0) list[stored] = account else list += account
        // The whole list is rewritten under the one key, and edit applies the write
        // asynchronously.
        prefs.edit { putString(KEY, Json.encodeToString<List<Account>>(list)) }
    }

    private companion object {
        const val KEY = "accounts"
    }
}
