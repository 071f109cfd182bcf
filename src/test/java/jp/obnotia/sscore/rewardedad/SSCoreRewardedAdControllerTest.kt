/*
 * Loads a rewarded ad through a fully wired SSCoreRewardedAdController against the shared server,
 * with an expiration time of 500 in the mediation options. The test checks that the controller is
 * ready after the load and stops being ready once the load delegate hears of expiry. The delegate
 * turns each callback into a string and passes it to heard, which each await swaps for its own
 * done callback. SdkTestHost is reset first.
 */
package jp.obnotia.sscore.rewardedad

import android.app.Application
import jp.obnotia.sscore.SdkTestHost
import jp.obnotia.sscore.SdkTestHost.app
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.adrequest.SSCoreAdServerDomain
import jp.obnotia.sscore.adrequest.SSCoreChildDirected
import jp.obnotia.sscore.adrequest.SSCorePermissionValidator
import jp.obnotia.sscore.adrequest.SSCoreRewardedAdClient
import jp.obnotia.sscore.device.SSCoreReachability
import jp.obnotia.sscore.housevast.SSCoreHouseVASTConfiguration
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AdStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSCoreRewardedAdControllerTest {
    @Test
    fun aLoadedAdPastItsExpiryTimeIsNoLongerReady() {
        SdkTestHost.reset()
        val consent = SSCoreUserConsentManager.createInstance(app)
        val controller = SSCoreRewardedAdController(
            app.packageName, AdStandInServer.REWARDED_PLACEMENT,
            SSCoreRewardedAdClient.defaultInstance(app, SSCoreAdServerDomain(server.baseUrl()), SSCorePermissionValidator(app), consent),
            SSCoreReachability.Reachability(app),
            SSCoreRewardedAdDefaultAdapterFactory(app, SSCoreHouseVASTConfiguration("VAMP", server.baseUrl() + "/optout", "1.0.0")),
            consent, null, SSCoreRewardedAdMediationOptions(expirationTime = SSCoreRewardedAdExpirationTime(500)),
        )
        // Rebound at the start of each await, so whichever callback fires next completes the await
        // that is in progress.
        var heard: (String) -> Unit = {}
        val delegate = object : SSCoreRewardedAdControllerLoadDelegate {
            override fun rewardedAdControllerDidLoad(c: SSCoreRewardedAdController, info: SSCoreRewardedAdResponseInfo) = heard("loaded")
            // A failure is turned into its string, so the first assert fails and shows the error.
            override fun rewardedAdControllerDidFailToLoad(c: SSCoreRewardedAdController, error: SSCoreRewardedAdError) = heard("$error")
            override fun rewardedAdControllerDidExpire(c: SSCoreRewardedAdController) = heard("expired")
        }
        assertEquals("loaded", await { done -> heard = done; controller.loadRewardedAd(false, SSCoreChildDirected.UNKNOWN, SSCoreUnderAgeOfConsent.UNKNOWN, null, delegate) })
        assertTrue(controller.isReady())
        // This await only rebinds heard; the expiry callback arrives by itself some time after the
        // load.
        assertEquals("expired", await { done -> heard = done })
        assertFalse(controller.isReady())
    }
}
