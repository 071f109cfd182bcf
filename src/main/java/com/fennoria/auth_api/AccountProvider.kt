package com.fennoria.auth_api

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType

/** The current account: the main (first stored) one. */
class AccountProvider(private val accounts: AccountRepository) {
    fun getCurrentAccount(): AccountIdWIN? = accounts.accounts.firstOrNull()?.accountIdWIN

    /** The main account's id; an empty one while no account is stored. */
    fun getMainAccountId() = getCurrentAccount()?.accountId ?: AccountId("")

    fun isAlreadyLogin() = accounts.accounts.isNotEmpty()

    /** Its service; Twitter while no account is stored. */
    fun getCurrentAccountType(): ServiceType = accounts.accounts.firstOrNull()?.serviceType ?: ServiceType.Twitter
}
