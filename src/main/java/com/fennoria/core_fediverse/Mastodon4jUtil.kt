package com.fennoria.core_fediverse

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fennoria.R
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger
import kotlinx.serialization.json.Json
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object Mastodon4jUtil : KoinComponent {
    /** The client of a stored Mastodon account, on its instance, with its access token. */
    fun getMastodonClient(accountIdWIN: AccountIdWIN, logger: MyLogger): MastodonClient {
        val account = get<AccountRepository>().getAccountByAccountId(accountIdWIN)
            ?: throw IllegalStateException("no Mastodon account $accountIdWIN")
        logger.dd("client of $accountIdWIN")
        return MastodonClient(accountIdWIN.instanceName.value, account.token)
    }

    @DrawableRes
    fun getVisibilityIcon(visibility: Status.Visibility) = getVisibilityExResources().first { it.visibility == visibility }.iconId

    /** Each visibility with its icon and name, Mastodon's and the forks' (kmyblue's PublicUnlisted, fedibird's Personal), the most open first. */
    fun getVisibilityExResources() = listOf(
        VisibilityResource(Status.Visibility.Public, R.drawable.ic_visibility_public, R.string.visibility_public),
        VisibilityResource(Status.Visibility.PublicUnlisted, R.drawable.ic_visibility_public_unlisted, R.string.visibility_public_unlisted),
        VisibilityResource(Status.Visibility.Unlisted, R.drawable.ic_visibility_unlisted, R.string.visibility_unlisted),
        VisibilityResource(Status.Visibility.Private, R.drawable.ic_visibility_private, R.string.visibility_private),
        VisibilityResource(Status.Visibility.Direct, R.drawable.ic_visibility_direct, R.string.visibility_direct),
        VisibilityResource(Status.Visibility.Personal, R.drawable.ic_visibility_personal, R.string.visibility_personal),
    )
}

/** A post's visibility as a menu shows it: its icon and name. */
class VisibilityResource<T>(val visibility: T, @DrawableRes val iconId: Int, @StringRes val textId: Int)

/** Makes Mastodon's objects from their JSON, as the instance gives it (the database keeps it so). */
class MastodonObjectFactory(private val logger: MyLogger) {
    fun createStatus(json: String): Status = runCatching { JSON.decodeFromString<Status>(json) }.onFailure { logger.ee(it) }.getOrThrow()

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
