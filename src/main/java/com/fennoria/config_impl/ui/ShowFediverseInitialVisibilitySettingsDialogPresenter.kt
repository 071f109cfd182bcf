/*
 * Builds a settings dialog that lists each Mastodon and Misskey account with its saved default
 * post visibility, and lets the user change that value through a per-account selection menu.
 * showDialog launches the suspend builder in the fragment's view lifecycle scope. The builder
 * loads the accounts and the stored list of InitialVisibility entries, then adds one row per
 * account; the row and its right icon both open that account's menu. A choice is written by
 * updateInitialVisibility, and the onUpdated callback then calls restart, which dismisses the list
 * and rebuilds it so the rows show the new value. The only shared state is the repository and the
 * dialog variable captured by the click lambdas.
 */
package com.fennoria.config_impl.ui

import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.core_fediverse.Mastodon4jUtil
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.SpecialInstanceType
import com.fennoria.core_fediverse.repository.MstInstanceInfoRepository
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.SharedMkyUtil
import com.fennoria.core_fediverse.util.SharedMstUtil
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.AccountListConstants
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.TPIcons2
import com.fennoria.shared_core.repository.InitialVisibilityRepository
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.DrawableUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent

/**
 * Every dialog uses f.activity as its context and f.viewLifecycleOwner for coroutines, so
 * showDialog must only run while the fragment has a view; viewLifecycleOwner throws when there is
 * none.
 */
class ShowFediverseInitialVisibilitySettingsDialogPresenter(private val f: Fragment) : KoinComponent {
    private val logger = MyLogger("")

    fun showDialog() {
        f.viewLifecycleOwner.lifecycleScope.launch {
            showDialogIn()
        }
    }

    /**
     * Called after a value is saved. It closes the current list, then posts showDialog to the main
     * looper, so the rebuild happens after the current click handler returns and re-reads the
     * repository.
     */
    private fun restart(dialog: IconAlertDialog?) {
        dialog?.dismiss()
        Handler(Looper.getMainLooper()).post {
            showDialog()
        }
    }

    private suspend fun showDialogIn() {
        // A detached fragment has no activity, so nothing is shown and nothing fails.
        val context = f.activity ?: return
        val resources = context.resources

        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.config_initial_visibility)

        // This is a var because the row lambdas and the OK button capture it before it is
        // assigned. It gets its value only at the final create().show(), which runs before any
        // click can reach those lambdas.
        var dialog: IconAlertDialog? = null
        val accountLoader = AccountLoader(logger, context)
        // Every service type is loaded, but only Mastodon and Misskey accounts get rows. The
        // second map is keyed by accountId.value and is used only for the avatar URL.
        val (accountList, twitterUserMap) = accountLoader.loadAsync(null, ServiceType.all)
        val initialVisibilityRepository = InitialVisibilityRepository.instance
        // load may return null; every account then falls back to the Public default below.
        val visibilitySettings = initialVisibilityRepository.load()

        val field = AccountListConstants.ACCOUNT_LIST_ICON_SIZE_DIP
        val mastodonDrawable = DrawableUtil.loadMastodonDrawable(resources, field.value)
        val misskeyDrawable = DrawableUtil.loadMisskeyDrawable(resources, field.value)

        for (account in accountList) {
            // Entries are matched by accountIdWIN, and with duplicates the first one wins.
            val visibilitySetting = visibilitySettings?.firstOrNull {
                it.accountIdWIN == account.accountIdWIN
            }
            val user = twitterUserMap[account.accountId.value]
            when (account.serviceType) {
                ServiceType.Mastodon -> {
                    // With no saved entry the row shows Public. The sub-menu still highlights
                    // nothing, because it compares against the raw saved value, which is null
                    // here.
                    val visibilityValue = visibilitySetting?.initialVisibility
                        ?: Status.Visibility.Public.value
                    val visibility = Status.Visibility.fromString(visibilityValue)
                    val visibilityIcon = Mastodon4jUtil.getVisibilityIcon(visibility)
                    val label = SpannableStringBuilder()
                    label.appendWith(" @${account.screenNameWIN.toAcct}")
                    // With an avatar, the row icon is the avatar with the service logo as a badge
                    // at 0.45 scale on a white background. Without one, it is just the service
                    // logo.
                    val iconBuilder =
                        user?.avatarUrl?.let {
                            val roundedThumbnail = TPConfig.useRoundedThumbnail.value
                            MenuIcon(it, roundedThumbnail, field).subIcon(
                                mastodonDrawable, 0.45f, TPColor.COLOR_WHITE_SUBICON_BG.value
                            )
                        } ?: MenuIcon(mastodonDrawable)
                    // The same action serves the row and its right icon. It runs in a coroutine
                    // because the Mastodon menu is a suspend function that loads instance info.
                    val clickAction: () -> Unit = {
                        f.viewLifecycleOwner.lifecycleScope.launch {
                            showMastodonInitialVisibilitySelectMenu(account, visibilitySetting) {
                                restart(dialog)
                            }
                        }
                    }
                    builder.addMenu(iconBuilder, label, clickAction)
                        .setRightIcon(
                            IconWithColor(visibilityIcon, TPColor.ICON_DEFAULT_COLOR),
                            clickAction
                        )
                }
                ServiceType.Misskey -> {
                    val visibilityValue = visibilitySetting?.initialVisibility
                        ?: MkyVisibilityType.Public.rawValue
                    val visibility = MkyVisibilityType.fromValue(visibilityValue)
                    val visibilityIcon = Misskey4jUtil.getVisibilityIcon(visibility)
                    val localOnly = visibilitySetting?.initialVisibilityLocalOnly ?: false
                    val label = SpannableStringBuilder()
                    label.appendWith(" @${account.screenNameWIN.toAcct}")
                    // A local-only setting adds a second, 70 percent sized line to the label, so
                    // the flag is visible without opening the menu.
                    if (localOnly) {
                        label.appendWith("\n  (${f.getString(R.string.local_only)})")
                            .relativeSize(0.7f)
                    }
                    val iconBuilder =
                        user?.avatarUrl?.let {
                            val roundedThumbnail = TPConfig.useRoundedThumbnail.value
                            MenuIcon(it, roundedThumbnail, field).subIcon(
                                misskeyDrawable, 0.45f, TPColor.COLOR_WHITE_SUBICON_BG.value
                            )
                        } ?: MenuIcon(misskeyDrawable)
                    val clickAction: () -> Unit = {
                        f.viewLifecycleOwner.lifecycleScope.launch {
                            showMisskeyInitialVisibilitySelectMenu(account, visibilitySetting) {
                                restart(dialog)
                            }
                        }
                    }
                    builder.addMenu(iconBuilder, label, clickAction)
                        .setRightIcon(
                            IconWithColor(visibilityIcon, TPColor.ICON_DEFAULT_COLOR),
                            clickAction
                        )
                }
                else -> {}
            }
        }
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            dialog?.dismiss()
        }
        // With auto-close off, tapping a row leaves the list open. Only this OK handler and
        // restart ever dismiss it.
        builder.setAutoCloseDialog(false)
        dialog = builder.create().show()
    }

    private suspend fun showMastodonInitialVisibilitySelectMenu(
        account: TPAccount,
        visibilitySetting: InitialVisibilityRepository.InitialVisibility?,
        onUpdated: () -> Unit
    ) {
        val context = f.activity ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()

        builder.setTitle("@${account.screenNameWIN.toAcct}")
        // The instance info drives the checker, which decides which extended visibilities this
        // server supports.
        val instance = MstInstanceInfoRepository(logger, account.instanceName).loadAsync(false)
        val checker = MstInstanceCompatChecker(logger, instance)
        for (visibilityResource in Mastodon4jUtil.getVisibilityExResources()) {
            // Options the instance does not support are skipped and only logged, so the menu never
            // offers a value the server would not accept.
            if (visibilityResource.visibility == Status.Visibility.PublicUnlisted &&
                !checker.isVisibilityKmybluePublicUnlistedAvailable()) {
                logger.ii("PublicUnlisted (ローカル公開) は kmy.blue のみ")
                continue
            }
            if (visibilityResource.visibility == Status.Visibility.Personal && !checker.isVisibilityPersonalAvailable()) {
                logger.ii("Personal は fedibird のみ")
                continue
            }
            // The option matching the saved raw value is drawn in blue. Every other option uses
            // the default color.
            val nameColor = if (visibilitySetting?.initialVisibility ==
                    visibilityResource.visibility.value) {
                TPColor.COLOR_BLUE
            } else {
                TPColor.ICON_DEFAULT_COLOR
            }
            val name = SpannableStringBuilder()
            // These two server-specific options get an instance mark in front of their text, so
            // the user can see they only work on certain servers.
            when (visibilityResource.visibility) {
                Status.Visibility.PublicUnlisted -> {
                    SharedMstUtil.appendInstanceMark(name, SpecialInstanceType.KmyBlue, context)
                    name.append(" ")
                }
                Status.Visibility.Personal -> {
                    SharedMstUtil.appendInstanceMark(name, SpecialInstanceType.Fedibird, context)
                    name.append(" ")
                }
                else -> {}
            }
            name.append(f.getString(visibilityResource.textId))
            builder.addMenu(MenuIcon(visibilityResource.iconId, nameColor), name) {
                // A Mastodon choice always stores localOnly as false, because the flag is only
                // offered for Misskey.
                updateInitialVisibility(
                    account,
                    visibilityResource.visibility.value,
                    false,
                )
                onUpdated()
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        builder.show()
    }

    /**
     * Unlike the Mastodon menu, this one does no loading, so it offers every visibility from
     * Misskey4jUtil with no filtering.
     */
    private fun showMisskeyInitialVisibilitySelectMenu(
        account: TPAccount,
        visibilitySetting: InitialVisibilityRepository.InitialVisibility?,
        onUpdated: () -> Unit
    ) {
        val context = f.activity ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()

        builder.setTitle("@${account.screenNameWIN.toAcct}")
        for (visibilityResource in Misskey4jUtil.getVisibilityResources()) {
            val nameColor = if (visibilitySetting?.initialVisibility == visibilityResource.visibility.rawValue) {
                TPColor.COLOR_BLUE
            } else {
                TPColor.ICON_DEFAULT_COLOR
            }
            builder.addMenu(MenuIcon(visibilityResource.iconId, nameColor),
                SpannableStringBuilder().append(f.getString(visibilityResource.textId))
            ) {
                // Changing the visibility keeps the current local-only flag, or false if the
                // account has no entry yet.
                updateInitialVisibility(
                    account,
                    visibilityResource.visibility.rawValue,
                    visibilitySetting?.initialVisibilityLocalOnly ?: false,
                )
                onUpdated()
            }
        }

        // separator row; tapping it does nothing
        val separator = SpannableStringBuilder()
        separator.appendWith("-".repeat(30)).relativeSize(0.7f)
        // The separator row gets an empty action and a transparent icon, so a tap on it changes
        // nothing.
        builder.addMenu(MenuIcon(TPIcons.transparent), separator) { }
        val message = SpannableStringBuilder()
        val localOnly = visibilitySetting?.initialVisibilityLocalOnly ?: false

        // The toggle row reads as the local-only icon, the label, and then "=ON" or "=OFF" for the
        // current saved state.
        message.appendWith(" ").drawable(TPIcons2.localOnlyOnIcon(context))
        message.append(f.getString(R.string.local_only))
        if (localOnly) {
            message.append("=ON")
        } else {
            message.append("=OFF")
        }
        // When the flag is on, the check icon marks the row. When it is off, the transparent icon
        // and color stand in its place.
        builder.addMenu(
            MenuIcon(
                if (localOnly) {
                    TPIcons.checkIcon
                } else {
                    TPIcons.transparent.icon
                },
                if (localOnly) {
                    TPColor.ICON_DEFAULT_COLOR
                } else {
                    TPIcons.transparent.color
                }
            ),
            message) {
            // Turning the flag off saves at once, while turning it on first asks for confirmation.
            // Either way the saved visibility is kept, or Public if none is stored. For example, a
            // saved entry (V, false) becomes (V, true) only after the user accepts the
            // confirmation.
            if (localOnly) {
                updateInitialVisibility(account,
                    visibilitySetting?.initialVisibility ?: MkyVisibilityType.Public.rawValue,
                    false
                )
                onUpdated()
            } else {
                SharedMkyUtil.showLocalOnlyConfirmDialog(context) {
                    updateInitialVisibility(account,
                        visibilitySetting?.initialVisibility ?: MkyVisibilityType.Public.rawValue,
                        true
                    )
                    onUpdated()
                }
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        builder.show()
    }

    /**
     * Re-reads the repository instead of reusing the list built for the dialog, so the write
     * starts from the latest stored data. For example, stored [A, B] and account B replaces index
     * 1. Account C is appended, giving three entries. A null load becomes an empty list, so a
     * single entry is saved. Only the first matching entry is replaced.
     */
    private fun updateInitialVisibility(
        account: TPAccount,
        visibility: String,
        localOnly: Boolean
    ) {
        val initialVisibilityRepository = InitialVisibilityRepository.instance
        val oldVisibilitySettings = initialVisibilityRepository.load() ?: emptyList()
        val visibilitySettings = oldVisibilitySettings.toMutableList()
        val index = visibilitySettings.indexOfFirst {
            it.accountIdWIN == account.accountIdWIN
        }
        if (index != -1) {
            visibilitySettings[index] = InitialVisibilityRepository.InitialVisibility(
                account.accountIdWIN, visibility, localOnly
            )
        } else {
            visibilitySettings.add(InitialVisibilityRepository.InitialVisibility(
                account.accountIdWIN, visibility, localOnly
            ))
        }
        // The whole list is saved, not just one entry, so the caller's onUpdated and restart read
        // the new value on the next load.
        initialVisibilityRepository.save(visibilitySettings)
    }
}
