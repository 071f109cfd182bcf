package jp.obnotia.sscore.housevast.player

import android.net.Uri
import jp.obnotia.sscore.adreport.SSCoreAdditionalParameterKey
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan
import jp.obnotia.sscore.video.base.SSCoreAdContext
import jp.obnotia.sscore.video.base.SSCoreEndCardContext
import jp.obnotia.sscore.video.base.SSCoreInfoContext
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Factories that turn a [HouseVASTRenderPlan] + the loaded resources
 * into the player's context objects, plus the [adReportParameters] map
 * used for ad reporting.
 */
internal object HouseVASTPlayerContexts {

    fun adContext(plan: HouseVASTRenderPlan, locale: Locale = Locale.getDefault()): SSCoreAdContext {
        // Only the language code is compared, so Japanese in any region matches.
        val isJa = locale.language == "ja"
        val quitButtonTitle = if (isJa) "入手" else "GET"
        val quitButtonDescription = if (isJa) "広告の後に移動します" else "Opens after the ad"
        val pmp = plan.pmp
        val pmpConfig = pmp?.let {
            SSCoreAdContext.PMPConfig(
                ctaButtonText = it.ctaButtonText.orEmpty(),
                ctaButtonTextExtra = it.ctaButtonTextExtra.orEmpty(),
                hSize = it.hSize,
                enableOnPlaying = it.enableButtonOnPlaying
            )
        }
        val clickThroughUrl = plan.playback.clickThroughURL
        val autoInstall = plan.playback.autoInstallInitially
        // A PMP plan with a click-through URL uses it directly. Otherwise the landing URL is used
        // only if a landing page can be built from it.
        val quitURL: String? = if (pmp != null && clickThroughUrl != null) {
            clickThroughUrl
        } else {
            // Fall back to the landing page URL when a landing page can be built from it.
            val landingUrl = plan.landingURL
            val landingPage = try {
                HouseVASTLandingPage.create(landingUrl)
            } catch (e: HouseVASTLandingPage.CanNotInstantiateException) {
                null
            }
            landingPage?.url
        }
        // With no quit URL, no install button is configured.
        val installButton = quitURL?.let {
            SSCoreAdContext.InstallButtonConfig(
                landingPageUrl = it,
                defaultButtonText = quitButtonTitle,
                defaultButtonTextExtra = quitButtonDescription,
                autoInstallInitially = autoInstall
            )
        }
        return SSCoreAdContext(
            pmpConfig = pmpConfig,
            installButtonConfig = installButton,
            clickThroughUrl = clickThroughUrl,
            linkText = plan.linkText.orEmpty()
        )
    }

    fun endCardContext(plan: HouseVASTRenderPlan, resources: HouseVASTLoadedResources): SSCoreEndCardContext =
        SSCoreEndCardContext(
            endCardImageUrl = resources.endCardImage?.path,
            endCardURL = plan.endCardWebViewURL,
            linkText = plan.linkText.orEmpty(),
            isMoraleMode = plan.endCardWebViewURL != null
        )

    fun infoContext(plan: HouseVASTRenderPlan, resources: HouseVASTLoadedResources): SSCoreInfoContext {
        // An empty privacy text falls back to the default as well as a null one.
        val privacyText = plan.privacyText?.takeIf { it.isNotEmpty() } ?: DEFAULT_PRIVACY_TEXT
        return SSCoreInfoContext(
            privacyText = privacyText,
            privacyURL = plan.privacyURL,
            iconImage = resources.iconImage?.path,
            libraryBundle = null
        )
    }

    fun videoUri(plan: HouseVASTRenderPlan, resources: HouseVASTLoadedResources): Uri {
        // Prefer the local file when it exists;
        // otherwise fall back to the remote URL.
        val localPath = resources.mediaFileUri.path
        // The path is null for URIs without one. A path to a file that no longer exists also falls
        // back to the remote URL.
        if (localPath != null && File(localPath).exists()) {
            return resources.mediaFileUri
        }
        return Uri.parse(plan.mediaFile.url)
    }

    fun canSkip(skipOffsetMs: Int?, currentPositionMs: Int, durationMs: Int): Boolean =
        skipOffsetMs != null && currentPositionMs >= durationMs

    /**
     * Skip offset in milliseconds, or null when the plan does not allow
     * skipping, no offset is available, or the offset is 1000 ms or less.
     *
     * [skipOffsetSeconds] supplies the skip offset in seconds; by default it
     * evaluates the plan's `skipOffset` against its `durationSeconds`.
     */
    fun skipOffsetMs(
        plan: HouseVASTRenderPlan,
        skipOffsetSeconds: () -> Double? = { plan.skipOffset?.seconds(plan.durationSeconds) },
    ): Int? {
        if (!plan.allowsSkip) return null
        val seconds = skipOffsetSeconds() ?: return null
        val ms = (seconds * 1000.0).roundToInt()
        // Offsets of one second or less are treated as no skip. For example, 1.0 s gives 1000 ms
        // and returns null, while 1.5 s gives 1500.
        return if (ms <= 1000) null else ms
    }

    /**
     * Progress-based buffering check.
     *
     * - duration not known (0 or less) → null
     * - progress at or past [thresholdPercent] and below 100% → true
     * - otherwise → false
     */
    fun bufferingStarted(currentPositionMs: Int, durationMs: Int, thresholdPercent: Int): Boolean? {
        if (durationMs <= 0) return null
        // Widened to Long so the multiplication cannot overflow Int for long durations. For
        // example, 15000 ms of 60000 ms gives 25.
        val percent = (currentPositionMs.toLong() * 100L / durationMs).toInt()
        // Reaching 100% counts as finished, not buffering, so this returns false there.
        return percent >= thresholdPercent && percent < 100
    }

    fun adReportParameters(
        plan: HouseVASTRenderPlan,
        placementId: String
    ): Map<SSCoreAdditionalParameterKey, String> {
        val sdkVersion = plan.adReport.sdkVersion
        return mapOf(
            SSCoreAdditionalParameterKey.SDK_VERSION to sdkVersion,
            SSCoreAdditionalParameterKey.PLACEMENT_ID to placementId,
            SSCoreAdditionalParameterKey.ADNETWORK_NAME to plan.adNetworkName,
            SSCoreAdditionalParameterKey.MOVIE_URL to plan.mediaFile.url,
            SSCoreAdditionalParameterKey.VAST to plan.adReport.vastXML.orEmpty(),
            SSCoreAdditionalParameterKey.CRID to plan.adReport.crid.orEmpty(),
            SSCoreAdditionalParameterKey.ADNETWORK_ID to plan.adReport.adnwid.orEmpty(),
            SSCoreAdditionalParameterKey.DSP_ID to plan.adReport.dspid.orEmpty(),
            SSCoreAdditionalParameterKey.SEAT to plan.adReport.seat.orEmpty(),
            // No advertiser domain is reported.
            SSCoreAdditionalParameterKey.ADOMAIN to ""
        )
    }

    const val DEFAULT_PRIVACY_TEXT = "Privacy Policy"
}
