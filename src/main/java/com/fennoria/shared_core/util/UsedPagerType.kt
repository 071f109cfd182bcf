package com.fennoria.shared_core.util

import com.fennoria.auth_api.AccountProvider

/** The pager a fetch went through: newer posts atop the list, the older ones at its end, or a gap. */
enum class UsedPagerType { InitialOrFollowing, Previous, Gap }

/** Tells whether the current account changed since it was made. */
class AccountChangeDetector(private val accountProvider: AccountProvider) {
    private val accountId = accountProvider.getCurrentAccount()

    val isAccountIdChanged get() = accountProvider.getCurrentAccount() != accountId
}
