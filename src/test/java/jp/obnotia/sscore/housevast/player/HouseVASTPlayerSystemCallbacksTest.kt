/*
 * Exercises the two system hooks of the house VAST player on a Robolectric activity. The
 * screen-off receiver counts an unlock only after a screen-off broadcast. The back-invoked
 * registration returns a callback that runs the supplied action. Intents are passed straight to
 * onReceive, not broadcast.
 */
package jp.obnotia.sscore.housevast.player

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.window.OnBackInvokedCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the SDK needs none of the app's start-up
class HouseVASTPlayerSystemCallbacksTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun onlyAnUnlockAfterScreenOffNotifies() {
        var unlocks = 0
        val receiver = HouseVASTScreenOffReceiver.Companion().register(activity) { unlocks++ }
        // An unlock with no screen-off before it is ignored.
        receiver.onReceive(activity, Intent(Intent.ACTION_USER_PRESENT))
        assertEquals(0, unlocks)
        receiver.onReceive(activity, Intent(Intent.ACTION_SCREEN_OFF))
        receiver.onReceive(activity, Intent(Intent.ACTION_USER_PRESENT))
        // A second unlock after the same screen-off adds nothing, so one unlock uses up the
        // screen-off.
        receiver.onReceive(activity, Intent(Intent.ACTION_USER_PRESENT))
        assertEquals(1, unlocks)
        receiver.unregister(activity)
    }

    @Test
    fun theBackCallbackRunsTheAction() {
        var backs = 0
        val callback = HouseVASTBackInvoked.INSTANCE.register(activity) { backs++ }
        (callback as OnBackInvokedCallback).onBackInvoked()
        assertEquals(1, backs)
        HouseVASTBackInvoked.INSTANCE.unregister(activity, callback)
    }
}
