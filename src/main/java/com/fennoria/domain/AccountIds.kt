package com.fennoria.domain

import kotlinx.serialization.Serializable

/** A user's id on a service. */
@Serializable
data class AccountId(val value: String) {
    val withTwitterInstance: AccountIdWIN
        get() = AccountIdWIN(this, InstanceName.twitter)

    /** One of the app makers' own accounts, which translate by the cloud without a subscription: none is known here. */
    fun isQuasatroOrFennoRiaAccount() = false

    companion object
}

/** The server (instance) an account lives on. */
@Serializable
data class InstanceName(val value: String) {
    companion object {
        @JvmField
        val twitter = InstanceName("twitter.com")

        /** The instance of an account that names none: Twitter's. */
        @JvmField
        val Default = twitter
    }
}

@Serializable
data class ScreenName(val value: String) {
    override fun toString() = value
}

/** An account id with its instance name: unique across services; "id@instance" as text. */
@Serializable
data class AccountIdWIN(val accountId: AccountId, val instanceName: InstanceName) {
    fun isEmpty() = accountId.value.isEmpty()

    override fun toString() = accountId.value + "@" + instanceName.value

    companion object {
        /** The account of an "id@instance" text. */
        @JvmStatic
        fun parse(text: String) = AccountIdWIN(AccountId(text.substringBefore('@')), InstanceName(text.substringAfter('@', "")))

        fun of(accountId: String, instanceName: String) = AccountIdWIN(AccountId(accountId), InstanceName(instanceName))
    }
}

enum class ServiceType {
    Twitter,
    Mastodon,
    Misskey,
    Bluesky,
    Taittsuu,
    ;

    val isMisskey get() = this == Misskey

    companion object {
        val all = entries.toList()
    }
}

/** A screen name with its instance name. */
@Serializable
data class ScreenNameWIN(val screenName: ScreenName, val instanceName: InstanceName) {
    /** "name@instance", as the fediverse names an account. */
    val toAcct get() = screenName.value + "@" + instanceName.value
}

/** A stored account as the settings list it: its id, its name and its service. */
class TPAccount(val accountIdWIN: AccountIdWIN, val screenNameWIN: ScreenNameWIN, val serviceType: ServiceType) {
    val accountId get() = accountIdWIN.accountId
    val instanceName get() = accountIdWIN.instanceName
}
