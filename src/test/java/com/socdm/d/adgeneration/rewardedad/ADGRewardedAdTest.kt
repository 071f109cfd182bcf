package com.socdm.d.adgeneration.rewardedad

import android.app.Application
import jp.obnotia.sscore.SdkTestHost
import jp.obnotia.sscore.SdkTestHost.app
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ADGRewardedAdTest {
    @Before
    fun setUp() = SdkTestHost.reset()

    /** Loads the placement's ad as a host app does; the response info, or the error. */
    private fun load(placement: String, request: ADGRewardedAdRequest = ADGRewardedAdRequest()) = await<Any?> { done ->
        ADGRewardedAd.load(app, placement, request, object : ADGRewardedAdLoadListener {
            override fun onLoaded(responseInfo: ADGRewardedAdResponseInfo?) = done(responseInfo)
            override fun onFailedToLoad(error: ADGRewardedAdError) = done(error)
        })
    }

    @Test
    fun aPlacementWithNoResultsHasNoAdStock() {
        assertEquals(ADGRewardedAdErrorCode.NO_AD_STOCK, (load("adg-none") as ADGRewardedAdError).code)
    }

    @Test
    fun anAnswerPastTheRequestTimeoutFailsWithTheTimeoutCode() {
        server.delay("adg-late", 3000)
        val error = load("adg-late", ADGRewardedAdRequest().apply { requestTimeoutSeconds = 1 }) as ADGRewardedAdError
        assertEquals(ADGRewardedAdErrorCode.REQUEST_TIMEOUT, error.code)
    }
}
