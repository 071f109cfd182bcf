package jp.obnotia.sscore.housevast.tracking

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

@RunWith(RobolectricTestRunner::class)
class HouseVASTPlaybackTrackingTest {
    private val ad = aggregated(inlineVast(LINEAR))
    private val plan = (plan(ad) as HouseVASTResult.Success).value
    private val state = HouseVASTTrackingState(ad, plan.playback.progressTrackings)
    private val sent = mutableListOf<String>()
    private val sender = HouseVASTTrackingSender { sent += it }
    private var context = HouseVASTPlaybackContext.INITIAL

    /** Runs the events through the reducer and sends each Track effect's URLs, as the engine does. */
    private fun play(vararg events: HouseVASTPlaybackEvent, spec: HouseVASTFormatSpec) = events.flatMap { event ->
        val (next, effects) = HouseVASTPlaybackReducer.transition(context, event, plan.playback, spec)
        context = next
        effects.filterIsInstance<HouseVASTEffect.Track>().forEach { sender.send(state.tryConsume(it.event, it.progressIndex)) }
        effects
    }

    @Test
    fun playbackInOrderSendsEachBeaconOnceAndClosesOnce() {
        val spec = HouseVASTFormatSpec(false, true, HouseVASTRewardTiming.ON_PLAYBACK_END)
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
        val beacons = listOf("imp", "start", "q1", "mid", "pause", "q3", "complete").map { "http://127.0.0.1/$it" }
        assertEquals(beacons, sent)
        val notifications = effects.filterIsInstance<HouseVASTEffect.Notify>().map { it.notification }
        assertEquals(
            listOf(HouseVASTNotification.Open, HouseVASTNotification.Complete, HouseVASTNotification.Close(false)),
            notifications,
        )
        assertEquals(true, context.isClosed)
        assertEquals(listOf("http://127.0.0.1/err?c=405"), state.errorUrls(405))
        assertEquals(emptyList<String>(), state.errorUrls(405))
    }
}
