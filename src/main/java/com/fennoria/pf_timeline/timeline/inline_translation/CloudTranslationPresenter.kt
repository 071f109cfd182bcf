/*
 * Starts the inline translation of one status through the configured cloud provider or providers,
 * limited by a daily count. Results arrive through callbacks. A non-null result is stored by the
 * target's id in the view model map for its provider, and the row at position is redrawn.
 */
package com.fennoria.pf_timeline.timeline.inline_translation

import android.content.Context
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.inline_translation.InlineTranslationCounter
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.pf_timeline.timeline.TimelineFragment
import com.fennoria.shared_core.TPConfig

class CloudTranslationPresenter(
    private val f: TimelineFragment,
    private val target: TranslationTarget,
    private val position: Int,
) {
    val logger by lazy { f.logger }

    fun translateStatusWithCountLimitation(): Boolean {
        // Throws NullPointerException if the fragment has no activity, and does so even before the
        // limit is checked.
        val fennoRiaActivity = f.fennoRiaActivity!!

        val counter = InlineTranslationCounter(logger)
        // Returns false once the daily limit is reached; in that case nothing is counted or
        // requested.
        if (counter.isExceededDailyLimit()) {
            return false
        }
        // The use is counted before any request starts, so a failed translation still uses a slot,
        // and All counts once even though it makes two requests.
        counter.countUpOfDay()
        val type = CloudTranslationProviderType.fromString(TPConfig.cloudTranslationProviderType.value)
        when (type) {
            CloudTranslationProviderType.Google -> {
                // The analytics path holds the provider letter and the count as read after the
                // increment.
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/G/" + counter.countOfDay)
                translateByGoogle(fennoRiaActivity)
            }
            CloudTranslationProviderType.DeepL -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/D/" + counter.countOfDay)
                translateByDeepL(fennoRiaActivity)
            }
            CloudTranslationProviderType.All -> {
                f.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/translate/A/" + counter.countOfDay)
                translateByGoogle(fennoRiaActivity)
                translateByDeepL(fennoRiaActivity)
            }
        }
        // True means only that translation was started; the results arrive later through the
        // callbacks.
        return true
    }

    private fun translateByDeepL(
        tpi: FennoRiaInterface
    ) {
        // The activity is cast to Context for the delegate; the cast throws if the implementation
        // is not a Context.
        DeepLCloudTranslationDelegate.doTranslateStatus(tpi as Context,
            f.coroutineTarget, logger, target
        ) { translated ->
            translated?.let {
                // A null result leaves both the map and the list unchanged.
                f.viewModel.translatedTextByDeepLMap[target.id] = it
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }

    private fun translateByGoogle(
        tpi: FennoRiaInterface
    ) {
        GoogleCloudTranslationDelegate.doTranslateStatus(tpi as Context,
            f.coroutineTarget, logger, target
        ) { translated ->
            translated?.let {
                f.viewModel.translatedTextByGoogleCloudMap[target.id] = it
                f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(position))
            }
        }
    }
}
