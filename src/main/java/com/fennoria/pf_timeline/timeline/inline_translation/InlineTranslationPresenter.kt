/*
 * Picks how to translate one timeline status: by cloud, by on-device ML Kit, or by handing the
 * text to another app. translateStatus first checks eligibility, which is either the special
 * account or a subscribed edition. It then reads the TPConfig flags and, for the two
 * no-subscription editions, a daily trial counter. A cloud attempt that hits its count limit falls
 * back to ML Kit. Both presenters are built lazily, so only the ones a branch actually calls are
 * constructed.
 */
package com.fennoria.pf_timeline.timeline.inline_translation

import com.fennoria.core.R
import com.fennoria.core.bottomsheet.GeneralBottomSheetDialogFragment
import com.fennoria.core.inline_translation.InlineTranslationTrialCounter
import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.domain.TranslationTarget
import com.fennoria.pf_timeline.timeline.TimelineFragment
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_api.MLKitTranslationPresenter
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InlineTranslationPresenter(private val f: TimelineFragment) : KoinComponent{
    private val activityProvider: ActivityProvider by inject()
    val logger: MyLogger by lazy {
        f.logger
    }

    /**
     * Returns true only for the special account or the two subscribed editions. It returns false
     * when fennoRiaActivity is null, for either no-subscription edition, and for any other edition
     * value.
     */
    private fun isCloudTranslationAvailableCondition(): Boolean {
        // 条件：
        // - 特別扱いのアカウントなら OK
        if (f.accountProvider.getMainAccountId().isQuasatroOrFennoRiaAccount()) {
            logger.dd("exampleuser アカウントは特別にクラウド翻訳を許可する")
            return true
        }

        // - 無料＋課金中 なら OK
        // - 有料＋課金中 なら OK
        // - それ以外は NG
        val fennoRiaActivity = f.fennoRiaActivity ?: return false // 取得できなければ不可
        when (fennoRiaActivity.fennoRiaEdition) {
            FennoRiaEdition.FreeNoSubscription -> {
                logger.ww("無料＋無課金 なのでクラウド翻訳不可")
            }
            FennoRiaEdition.FreeWithSubscription -> {
                logger.dd("無料＋課金中 なのでクラウド翻訳許可")
                return true
            }
            FennoRiaEdition.PremiumNoSubscription -> {
                logger.ww("有料＋無課金 なのでクラウド翻訳不可")
            }
            FennoRiaEdition.PremiumWithSubscription -> {
                logger.dd("有料＋課金中 なのでクラウド翻訳許可")
                return true
            }
            else -> {
                logger.ww("許可されないエディション[${fennoRiaActivity.fennoRiaEdition}]なのでクラウド翻訳不可")
            }
        }
        return false
    }

    fun translateStatus(target: TranslationTarget, i: Int) {
        // Kept lazy so a path that only uses ML Kit never constructs a CloudTranslationPresenter,
        // and the reverse.
        val cloudTranslationPresenter by lazy {
            CloudTranslationPresenter(f, target, i)
        }
        val mlKitTranslationPresenter by lazy {
            f.activityProvider.createMLKitTranslationPresenter(
                f.requireContext(),
                f.coroutineTarget,
                logger,
                target,
            ) {
                // Stores the ML Kit result under the target's id and re-renders only row i, not
                // the whole list.
                f.viewModel.translatedTextByMLKitMap[target.id] = it
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(i))
            }
        }
        if (isCloudTranslationAvailableCondition()) {
            if (TPConfig.useCloudTranslation.value) {
                logger.dd("クラウド翻訳実行可能")

                cloudTranslationOrMlKitTranslation (
                    cloudTranslationPresenter,
                    mlKitTranslationPresenter,
                    TPConfig.useMLKitTranslationAfterCloudTranslation.value,
                )
            } else {
                logger.dd("クラウド翻訳OFFなのでML Kit で翻訳を行う")
                mlKitTranslationPresenter.translateStatus()
            }
        } else {
            // Reached only when cloud translation is not allowed. A null activity gives a null
            // edition, which falls through to the ML Kit branch below.
            val fennoRiaEdition = f.fennoRiaActivity?.fennoRiaEdition
            if (fennoRiaEdition == FennoRiaEdition.FreeNoSubscription ||
                    fennoRiaEdition == FennoRiaEdition.PremiumNoSubscription) {
                if (TPConfig.useCloudTranslationTrial.value) {
                    // 無料＋無課金、有料＋無課金とわかっている場合でお試し設定ONならお試し可能
                    logger.dd("無料＋無課金、有料＋無課金 でお試し設定ONなのでお試し可能")
                    tryCloudTranslationOrMlKitTranslation(cloudTranslationPresenter, mlKitTranslationPresenter)
                } else {
                    logger.dd("無料＋無課金、有料＋無課金 でお試し設定OFFなので ML Kit で翻訳を行う")
                    mlKitTranslationPresenter.translateStatus()
                }
            } else {
                logger.dd("Kindle 版またはエディション不明なので ML Kit で翻訳を行う")
                mlKitTranslationPresenter.translateStatus()
            }
        }
    }

    private fun cloudTranslationOrMlKitTranslation(
        cloudTranslationPresenter: CloudTranslationPresenter,
        mlKitTranslationPresenter: MLKitTranslationPresenter,
        useMLKitTranslationAfterCloudTranslation: Boolean
    ) {
        // A true result means the cloud translation ran within its count limit. A false result
        // means the limit was exceeded, so ML Kit translates instead.
        val useCloudTranslationCount = cloudTranslationPresenter.translateStatusWithCountLimitation()
        if (useCloudTranslationCount) {
            logger.dd("クラウド翻訳完了")

            // 指定があればクラウド翻訳後に ML Kit 翻訳も行う
            if (useMLKitTranslationAfterCloudTranslation) {
                logger.dd("ローカル翻訳設定が ON なので MLKit 翻訳も行う")
                mlKitTranslationPresenter.translateStatus()
            }
        } else {
            logger.dd("上限超過しているので ML Kit で翻訳を行う")
            mlKitTranslationPresenter.translateStatus()
        }
    }

    private fun tryCloudTranslationOrMlKitTranslation(
        cloudTranslationPresenter: CloudTranslationPresenter,
        mlKitTranslationPresenter: MLKitTranslationPresenter
    ) {

        // Tracks trial uses per day. max is the daily allowance and count is today's uses so far.
        val counter = InlineTranslationTrialCounter(logger)
        val max = counter.getLimitCountOfDay()
        val count = counter.getCountOfDay()

        // On the first trial of the day, the counter is incremented only inside onConfirmed. Until
        // the dialog's confirm callback runs, nothing is counted and no translation starts.
        if (count == 0) {
            // 本日まだ一度もお試ししていない場合
            logger.dd("本日の初回お試しなのでダイアログ表示[0/$max]")
            showTrialNoticeDialog(max) {
                logger.dd("お試し回数を更新")
                counter.countUpOfDay()
                logger.dd("クラウド翻訳開始")
                cloudTranslationOrMlKitTranslation(
                    cloudTranslationPresenter,
                    mlKitTranslationPresenter,
                    true
                )
            }
            return
        }

        // 上限チェック
        if (!counter.isExceededDailyLimit) {
            logger.dd("「日別のインライン翻訳のお試し実行回数上限を超えていない」のでインライン翻訳を実行[$count/$max]")
            logger.dd("お試し回数を更新")
            counter.countUpOfDay()
            logger.dd("クラウド翻訳開始")
            // The trial path always passes true, so a successful cloud translation is followed by
            // ML Kit regardless of the useMLKitTranslationAfterCloudTranslation setting.
            cloudTranslationOrMlKitTranslation(cloudTranslationPresenter, mlKitTranslationPresenter, true)
        } else {
            logger.dd("回数超過なので MLKit 翻訳を実行する[$count/$max]")
            mlKitTranslationPresenter.translateStatus()
        }

    }

    /**
     * Returns silently when the activity is null. In that case the trial is not counted and
     * neither translation runs.
     */
    private fun showTrialNoticeDialog(maxCount: Long, onConfirmed: () -> Unit) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val title = fennoRiaActivity.getString(com.fennoria.public_resource.R.string.inline_translation_trial_guide)
        // The format arguments are maxCount and maxCount + 1. For example, a limit of 3 fills in 3
        // and 4.
        val message = fennoRiaActivity.getString(
            com.fennoria.public_resource.R.string.inline_translation_trial_guide_message,
            maxCount,
            maxCount + 1
        )
        val categoryText = f.getString(com.fennoria.public_resource.R.string.config_translation_settings_category)
        // The trailing lambda is the second action. It opens the config screen in TRANSLATION mode
        // through translationConfigLauncher.
        GeneralBottomSheetDialogFragment.show(
            f,
            R.drawable.ic_g_translate_4285f4_36dp,
            title,
            message,
            true,
            categoryText,
            true,
            onConfirmed,
        ) {
            // 翻訳設定画面を開く
            val context = f.requireContext()
            val intent = activityProvider.createConfigActivityIntent(context, ConfigMode.TRANSLATION)
            f.translationConfigLauncher.launch(intent)
        }
    }

    /**
     * Eligible users go through translateStatus, which checks eligibility again. Everyone else
     * gets the expanded text sent to TranslateUseCase, which asks for confirmation before
     * translating.
     */
    fun translateStatusOrAppTranslationWithConfirm(
        target: TranslationTarget,
        position: Int
    ) {
        if (isCloudTranslationAvailableCondition()) {
            logger.dd("クラウド翻訳が利用できる")
            translateStatus(target, position)
        } else {
            logger.dd("クラウド翻訳が利用できないのでアプリで翻訳する")
            // Despite the name url, this holds the status's expanded text, which is what gets
            // translated.
            val url = target.getExpandedText()
            val translateUseCase = TranslateUseCase(f, f.googleTranslateLauncher)
            translateUseCase.translateWithConfirm(url)
        }
    }

}
