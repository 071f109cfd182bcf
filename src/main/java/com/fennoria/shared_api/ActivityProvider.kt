package com.fennoria.shared_api

import android.content.Context
import android.content.Intent
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationTarget
import com.tortafen.cmp.CmpActivity
import jp.quasatro.util.MyLogger

/** Makes the intents of the app's screens. */
class ActivityProvider {
    fun createMainActivityIntent(context: Context): Intent = Intent(context, CmpActivity::class.java)

    /** The post screen for the account, under the name of the service's compose screen (an alias of the post screen). */
    private fun createComposeActivityIntent(context: Context?, name: String, accountId: AccountIdWIN) =
        Intent().setClassName(context!!, name)
            .putExtra("ACCOUNT_ID", accountId.accountId.value)
            .putExtra("INSTANCE_NAME", accountId.instanceName.value)

    fun createTweetComposeActivityIntent(context: Context?, accountId: AccountId) =
        createComposeActivityIntent(context, "com.fennoria.compose_tw.TweetComposeActivity", accountId.withTwitterInstance)

    fun createNoteComposeActivityIntent(context: Context?, accountId: AccountIdWIN) =
        createComposeActivityIntent(context, "com.fennoria.compose_mky.NoteComposeActivity", accountId)

    fun createTootComposeActivityIntent(context: Context?, accountId: AccountIdWIN) =
        createComposeActivityIntent(context, "com.fennoria.compose_mst.TootComposeActivity", accountId)

    /** The settings screen, on the page of [mode]. */
    fun createConfigActivityIntent(context: Context, mode: ConfigMode): Intent =
        Intent().setClassName(context, "com.fennoria.config_impl.ui.ConfigActivity").putExtra("CONFIG_MODE", mode.name)

    fun createMLKitTranslationPresenter(
        context: Context, coroutineTarget: CoroutineTarget, logger: MyLogger, target: TranslationTarget, onTranslated: (TranslatedText) -> Unit,
    ) = MLKitTranslationPresenter(context, coroutineTarget, logger, target, onTranslated)
}

/** A page of the settings screen. */
enum class ConfigMode { TRANSLATION }
