package com.fennoria.domain

import kotlinx.serialization.Serializable

/** A user's id on a service. */
@Serializable
data class AccountId(val value: String) {
    val withTwitterInstance: AccountIdWIN
        get() = AccountIdWIN(this, InstanceName.twitter)
}

/** The server (instance) an account lives on. */
@Serializable
data class InstanceName(val value: String) {
    companion object {
        @JvmField
        val twitter = InstanceName("twitter.com")
    }
}

@Serializable
data class ScreenName(val value: String)

/** An account id with its instance name: unique across services. */
@Serializable
data class AccountIdWIN(val accountId: AccountId, val instanceName: InstanceName)

enum class ServiceType {
    Twitter,
    Mastodon,
    Misskey,
    Bluesky,
    Taittsuu,
}
