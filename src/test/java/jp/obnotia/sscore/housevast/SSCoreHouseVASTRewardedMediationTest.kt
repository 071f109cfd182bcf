/*
 * Drives a house VAST rewarded mediation end to end, once per case, to show that the
 * verificationNotExecuted URL of the AdVerifications extension is hit only when the host's
 * measurement session reports a failure. measurement builds a providing, prepared and session
 * chain whose session hands the given Throwable to the loaded and impression callback. vast builds
 * an InLine document whose impression and verification URLs carry the case name. Each round
 * prepares, loads, shows on the host's foreground activity, waits and clicks Close. The server's
 * hit log is then polled until both impressions and the failure beacon have arrived.
 */
package jp.obnotia.sscore.housevast

import android.app.Activity
import android.app.Application
import android.view.View
import com.fennoria.Host
import jp.obnotia.sscore.SdkTestHost
import jp.obnotia.sscore.SdkTestHost.app
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.adrequest.SSCoreChildDirected
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationParameter
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent
import jp.obnotia.sscore.userconsent.SSCoreUserConsentStatus
import jp.obnotia.sscore.video.base.SSCoreObstructionViewType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSCoreHouseVASTRewardedMediationTest {
    /** The host's open measurement: its session reports the loaded / impression call as failed or not. */
    private fun measurement(failure: Throwable?) = SSCoreHouseVASTMeasurementProviding { _, ready ->
        ready(SSCoreHouseVASTPreparedMeasurement { _, _ ->
            object : SSCoreHouseVASTMeasurementSession {
                // Hands back the given failure, or null for success, as the outcome of the loaded
                // and impression call; this is the only outcome the test varies.
                override fun loadedAndImpressionOccurred(isAutoPlay: Boolean, duration: Double, callback: (Throwable?) -> Unit) = callback(failure)
                // The other session calls do nothing, because the test looks only at beacons.
                override fun finishMeasurement() = Unit
                override fun registerObstruction(obstructionView: View, obstructionViewType: SSCoreObstructionViewType) = Unit
                override fun sendVideoEvent(event: SSCoreHouseVASTMeasurementEvent) = Unit
                override fun start(duration: Double, isMuted: Boolean) = Unit
            }
        })
    }

    /**
     * The case name is written into the impression and verificationNotExecuted URLs, so the hits
     * of each round can be told apart on the shared server.
     */
    private fun vast(case: String) = server.baseUrl().let { b ->
        "<VAST version=\"4.1\"><Ad><InLine><AdSystem>standin</AdSystem><Impression>$b/beacon/impression-$case</Impression>" +
            "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:15</Duration><MediaFiles><MediaFile type=\"video/mp4\" " +
            "width=\"640\" height=\"360\">$b/vast/video.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives><Extensions>" +
            "<Extension type=\"AdVerifications\"><AdVerifications><Verification><JavaScriptResource>$b/omid.js</JavaScriptResource>" +
            "<TrackingEvents><Tracking event=\"verificationNotExecuted\">$b/beacon/not-executed-$case</Tracking></TrackingEvents>" +
            "</Verification></AdVerifications></Extension></Extensions></InLine></Ad></VAST>"
    }

    @Test
    fun verificationNotExecutedIsSentOnlyWhenTheMeasurementFailsToLoad() {
        SdkTestHost.reset()
        val host = Host()
        // Registers a set-up activity with the host, so that show has a foreground activity to
        // present on.
        host.controllers += Robolectric.buildActivity(Activity::class.java).setup()
        for ((case, failure) in listOf("ok" to null, "failed" to IllegalStateException("the verification script did not run"))) {
            val mediation = SSCoreHouseVASTRewardedMediation(
                app, SSCoreHouseVASTConfiguration("VAMP", server.baseUrl() + "/optout", "1.0.0", measurement(failure)),
                SSCoreHouseVASTAdParameters(null, null, null, null),
            )
            mediation.prepare(SSCoreRewardedAdMediationParameter("p", null, null, null, vast(case), null, SSCoreUserConsentStatus.UNKNOWN,
                SSCoreChildDirected.UNKNOWN, SSCoreUnderAgeOfConsent.UNKNOWN, false, false))
            // The load callback's value is cast to Throwable?, and the round requires it to be
            // null.
            assertNull(await<Throwable?> { done -> mediation.load { done(it as Throwable?) } })
            mediation.show(host.foreground!!, {}, {}, {}, {})
            host.settle()
            // Steps the host with a wait of 16, beyond the creative's 00:00:15 Duration, before
            // Close is clicked.
            host.step(listOf("wait", "16"))
            host.click("Close")
            host.settle()
        }
        // The measurement's beacon goes out as the video is prepared, before its impression
        val seen = listOf("/beacon/impression-ok", "/beacon/impression-failed", "/beacon/not-executed-failed")
        // A plain thread polls every 20 ms until every expected path has been hit, then calls done
        // so that await returns.
        await<Unit> { done -> Thread { while (!server.hits().containsAll(seen)) Thread.sleep(20); done(Unit) }.start() }
        // An exact list: the failed round sends one not-executed beacon, and the ok round sends
        // none.
        assertEquals(listOf("/beacon/not-executed-failed"), server.hits().filter { it.startsWith("/beacon/not-executed") })
    }
}
