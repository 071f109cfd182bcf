/*
 * Drives the rewarded-ad SDK end to end against the ad server that SdkTestHost provides, with a
 * plain Application so none of the app's start-up runs. Each test resets the host first. load
 * wraps the SDK's callback-based load in await, so the main looper runs until the listener answers
 * with the response info or the error. Shown ads are followed through a Host that tracks
 * activities, screen texts and clicks, while hitsOnceSeen polls the server's hits on a background
 * thread for beacons.
 */
package com.socdm.d.adgeneration.rewardedad

import android.app.Activity
import android.app.Application
import com.fennoria.Host
import jp.obnotia.sscore.SdkTestHost
import jp.obnotia.sscore.SdkTestHost.app
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AdStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ADGRewardedAdTest {
    /**
     * Runs before each test, so no cached region or file cache carries over from an earlier test,
     * and the permissions and video decoder are in place again.
     */
    @Before
    fun setUp() = SdkTestHost.reset()

    /** Loads the placement's ad as a host app does; the response info, or the error. */
    private fun load(placement: String, request: ADGRewardedAdRequest = ADGRewardedAdRequest()) = await<Any?> { done ->
        ADGRewardedAd.load(app, placement, request, object : ADGRewardedAdLoadListener {
            override fun onLoaded(responseInfo: ADGRewardedAdResponseInfo?) = done(responseInfo)
            override fun onFailedToLoad(error: ADGRewardedAdError) = done(error)
        })
    }

    /** The stand-in's hits from the first'th on, once they hold all the paths given (beacons arrive from the SDK's threads). */
    private fun hitsOnceSeen(first: Int, paths: List<String>) = await<List<String>> { done ->
        Thread { while (!server.hits().drop(first).containsAll(paths)) Thread.sleep(20); done(server.hits().drop(first)) }.start()
    }

    /**
     * Records each callback as a word in events, with the error code for a failed show, so a test
     * can compare the whole order of callbacks in one assertion.
     */
    private fun listener(events: MutableList<String>) = object : ADGRewardedAdShowListener {
        override fun onShow(ad: ADGRewardedAd) = Unit.also { events += "show" }
        override fun onReward(ad: ADGRewardedAd) = Unit.also { events += "reward" }
        override fun onClose(ad: ADGRewardedAd) = Unit.also { events += "close" }
        override fun onFailedToShow(ad: ADGRewardedAd, error: ADGRewardedAdError) = Unit.also { events += "failed ${error.code}" }
    }

    @Test
    fun aWaterfallSkipsTheResultWithNoAdapterAndLoadsTheHouseVastAd() {
        // The waterfall's first result has no adapter the SDK can use, so the ad that loads is the
        // second one, with seqId 2.
        val info = load(AdStandInServer.WATERFALL_PLACEMENT) as ADGRewardedAdResponseInfo
        assertEquals("2", info.seqId)
        assertEquals("VAMP(standin)", info.adNetworkName)
    }

    @Test
    fun aPlacementWithNoResultsHasNoAdStock() {
        // The server answers this placement with no results, and the load fails with NO_AD_STOCK.
        assertEquals(ADGRewardedAdErrorCode.NO_AD_STOCK, (load("adg-none") as ADGRewardedAdError).code)
    }

    @Test
    fun anAnswerPastTheRequestTimeoutFailsWithTheTimeoutCode() {
        // The server holds this placement's answer for 2.5 s, longer than both timeouts below.
        server.delay("adg-late", 2500)
        val error = load("adg-late", ADGRewardedAdRequest().apply { requestTimeoutSeconds = 1 }) as ADGRewardedAdError
        assertEquals(ADGRewardedAdErrorCode.REQUEST_TIMEOUT, error.code)
        // The next load's timeout stands when the first load's answer comes in during it
        val next = load("adg-late", ADGRewardedAdRequest().apply { requestTimeoutSeconds = 2 }) as ADGRewardedAdError
        // The 2 s timeout still ends before the 2.5 s delayed answer, so the second load fails the
        // same way.
        assertEquals(ADGRewardedAdErrorCode.REQUEST_TIMEOUT, next.code)
    }

    @Test
    fun aShownAdPlaysWithItsBeaconsRewardsRefusesASecondShowAndOpensItsClickThrough() {
        // Both placements are loaded before any show, so the refusal below comes from the show
        // that is running, not from an ad that was never loaded.
        load(AdStandInServer.REWARDED_PLACEMENT)
        load(AdStandInServer.WATERFALL_PLACEMENT)
        val host = Host()
        // Hits from this index on belong to this show; the earlier ones came from the two loads.
        val firstHit = server.hits().size
        // The host's own activity has to be in the foreground: the player is started from it, and
        // it is on top again once the ad closes.
        host.controllers += Robolectric.buildActivity(Activity::class.java).setup()
        val activity = host.foreground!!
        val events = mutableListOf<String>()
        ADGRewardedAd.of(AdStandInServer.REWARDED_PLACEMENT)!!.show(activity, listener(events))
        host.settle()
        assertEquals("SSCoreHouseVASTPlayerActivity", host.foreground!!.javaClass.simpleName)
        // The sound button and the countdown's seconds
        assertTrue(host.texts().toString(), "Sound" in host.texts() && host.texts().any { it.toIntOrNull() in 1..15 })

        val refused = mutableListOf<String>()
        ADGRewardedAd.of(AdStandInServer.WATERFALL_PLACEMENT)!!.show(activity, listener(refused))
        assertEquals(listOf("failed INVALID_STATE"), refused)

        // Waiting 16 s goes past the 15 s that installVideoDecoder gives every video, so the video
        // ends and the reward comes.
        host.step(listOf("wait", "16"))
        assertEquals(listOf("show", "reward"), events)
        val beacons = listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete").map { "/beacon/$it" }
        // The beacons come from the SDK's threads, so they are polled for and compared as a set,
        // not in order.
        assertEquals(beacons.toSet(), hitsOnceSeen(firstHit, beacons).filter { it in beacons }.toSet())

        // A tap on the install button after the video opens the landing page and closes the ad
        host.click("GET")
        host.settle()
        assertEquals(listOf("show", "reward", "close"), events)
        assertEquals("Stand-in landing page", host.page)
        assertEquals(activity, host.foreground)
    }

    @Test
    fun aMediaFileThatCannotBeFetchedFailsTheLoadAndSendsTheErrorBeaconWithItsCode() {
        val firstHit = server.hits().size
        // A media file that can't be fetched ends in the same NO_AD_STOCK code as a placement with
        // no results.
        assertEquals(ADGRewardedAdErrorCode.NO_AD_STOCK, (load(AdStandInServer.MISSING_MEDIA_PLACEMENT) as ADGRewardedAdError).code)
        // 401: the VAST error of a file not found, in place of the [ERRORCODE] macro
        hitsOnceSeen(firstHit, listOf("/missing/video.mp4", "/beacon/error?code=401"))
    }
}
