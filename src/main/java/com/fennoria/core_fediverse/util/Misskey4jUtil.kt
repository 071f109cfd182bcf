package com.fennoria.core_fediverse.util

import androidx.annotation.DrawableRes
import com.fennoria.R
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_fediverse.VisibilityResource
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger
import misskey4j.Misskey
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object Misskey4jUtil : KoinComponent {
    /** The client of a stored Misskey account, on its instance, with its token. */
    fun getMisskeyInstance(accountIdWIN: AccountIdWIN, logger: MyLogger): Misskey {
        val account = get<AccountRepository>().getAccountByAccountId(accountIdWIN)
            ?: throw IllegalStateException("no Misskey account $accountIdWIN")
        logger.dd("client of $accountIdWIN")
        return Misskey(accountIdWIN.instanceName.value, account.token)
    }

    @DrawableRes
    fun getVisibilityIcon(visibility: MkyVisibilityType) = getVisibilityResources().first { it.visibility == visibility }.iconId

    /** Each visibility with its icon and name, the most open first; the icons are those of Mastodon's like ones. */
    fun getVisibilityResources() = listOf(
        VisibilityResource(MkyVisibilityType.Public, R.drawable.ic_visibility_public, R.string.visibility_public),
        VisibilityResource(MkyVisibilityType.Home, R.drawable.ic_visibility_unlisted, R.string.visibility_home),
        VisibilityResource(MkyVisibilityType.Followers, R.drawable.ic_visibility_private, R.string.visibility_private),
        VisibilityResource(MkyVisibilityType.Specified, R.drawable.ic_visibility_direct, R.string.visibility_direct),
    )
}
