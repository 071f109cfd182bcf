/*
 * Feeds a scripted sequence of playback events through HouseVASTPlaybackReducer and checks which
 * beacons reach the server and which notifications come out. play threads context through each
 * transition, sends the URLs that the tracking state releases for each Track effect, and collects
 * every effect for later checks. All of the fields below are built for each test, and the nanoTime
 * prefix keeps this test's hits apart in the server's shared log.
 */
package jp.obnotia.sscore.housevast.tracking

import android.app.Application
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.housevast.HouseVASTFormatSpec
import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.housevast.HouseVASTRewardTiming
import jp.obnotia.sscore.housevast.selection.LINEAR
import jp.obnotia.sscore.housevast.selection.aggregated
import jp.obnotia.sscore.housevast.selection.inlineVast
import jp.obnotia.sscore.housevast.selection.plan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseVASTPlaybackTrackingTest {
    /** Beacons of this test alone on the stand-in, which outlives a test. */
    private val beacon = "/beacon/t${System.nanoTime()}-"
    /**
     * Each loopback URL in the VAST moves onto the server under the prefix, so imp, start, err and
     * the rest become prefix plus name.
     */
    private val ad = aggregated(inlineVast(LINEAR).replace("http://127.0.0.1/", server.baseUrl() + beacon))
    private val plan = (plan(ad) as HouseVASTResult.Success).value
    /**
     * Built from the ad and the plan's progress trackings; tryConsume supplies the URLs to send
     * for each tracked event.
     */
    private val state = HouseVASTTrackingState(ad, plan.playback.progressTrackings)
    private val sender = HouseVASTTrackingSenders.default()
    /**
     * Starts from the initial context, and play replaces it after every event.
     */
    private var context = HouseVASTPlaybackContext.INITIAL

    /** Runs the events through the reducer and sends each Track effect's URLs, as the engine does. */
    private fun play(vararg events: HouseVASTPlaybackEvent, spec: HouseVASTFormatSpec) = events.flatMap { event ->
        val (next, effects) = HouseVASTPlaybackReducer.transition(context, event, plan.playback, spec)
        context = next
        // Only Track effects are acted on here; Notify and any other effects are just collected.
        effects.filterIsInstance<HouseVASTEffect.Track>().forEach { sender.send(state.tryConsume(it.event, it.progressIndex)) }
        effects
    }

    @Test
    fun playbackInOrderSendsEachBeaconOnceAndClosesOnce() {
        val spec = HouseVASTFormatSpec(false, true, HouseVASTRewardTiming.ON_PLAYBACK_END)
        // At 12 of 20 seconds playback passes both 25% and 50%, and at 16 it passes 75%. The
        // second Completed and the Pause after it are repeats, and the expected list below holds
        // no second beacon for either.
        val effects = play(
            HouseVASTPlaybackEvent.Prepared(20.0, false),
            HouseVASTPlaybackEvent.Progress(1.0, 20.0),
            HouseVASTPlaybackEvent.Progress(12.0, 20.0),
            HouseVASTPlaybackEvent.Pause,
            HouseVASTPlaybackEvent.Resume,
            HouseVASTPlaybackEvent.Progress(16.0, 20.0),
            HouseVASTPlaybackEvent.Progress(17.0, 20.0),
            HouseVASTPlaybackEvent.Completed(20.0),
            HouseVASTPlaybackEvent.Completed(20.0),
            HouseVASTPlaybackEvent.Pause,
            HouseVASTPlaybackEvent.Closed,
            spec = spec,
        )
        // The expected names are sorted to match the sorted hits; imp is the Impression URL of the
        // VAST.
        val beacons = listOf("complete", "imp", "mid", "pause", "q1", "q3", "start").map { beacon + it }
        val end = System.currentTimeMillis() + 10_000
        // Waits at most 10 seconds for as many hits under this prefix as there are expected
        // beacons.
        while (server.hits().count { it.startsWith(beacon) } < beacons.size && System.currentTimeMillis() < end) Thread.sleep(10)
        // The extra 200 ms gives any duplicate beacon time to arrive, so the exact comparison
        // below would catch it.
        Thread.sleep(200)
        assertEquals(beacons, server.hits().filter { it.startsWith(beacon) }.sorted())
        val notifications = effects.filterIsInstance<HouseVASTEffect.Notify>().map { it.notification }
        // Open and Complete come once each despite the repeated events, and Close carries false.
        assertEquals(
            listOf(HouseVASTNotification.Open, HouseVASTNotification.Complete, HouseVASTNotification.Close(false)),
            notifications,
        )
        assertEquals(true, context.isClosed)
        // errorUrls fills [ERRORCODE] with the given code and hands the URLs out only once, so the
        // next call returns an empty list.
        assertEquals(listOf(server.baseUrl() + beacon + "err?c=405"), state.errorUrls(405))
        assertEquals(emptyList<String>(), state.errorUrls(405))
    }
}
