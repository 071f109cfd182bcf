/*
 * Shows the periodic-update worker viewer dialog on a bare FragmentActivity and checks it while a
 * worker runs, calling host.settle() after each action and before each check. It runs the worker
 * from an argument list like a command line. The rendered texts must then show the finished line.
 * The view model obtained for the fragment exposes the styled message, whose first span is checked
 * before Close removes the dialog.
 */
package com.fennoria.core_compose.periodic_update_worker_viewer

import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.fennoria.Host
import com.fennoria.android_main.IntervalNotificationWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeriodicUpdateWorkerViewerDialogFragmentTest {
    private val host = Host()

    @Test
    fun theViewerShowsTheWorkersMessagesUntilItsCloseButton() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewer = PeriodicUpdateWorkerViewerDialogFragment()
        viewer.show(activity.supportFragmentManager, null)
        host.settle()
        assertTrue("Preparing…" in host.texts())
        // The list reads like a command line: "-n" is followed by the worker's fully qualified
        // class name.
        host.work(host.intentOf(listOf("-n", IntervalNotificationWorker::class.java.name)))
        host.settle()
        assertTrue(host.texts().any { it.endsWith(" done\n") })
        // The time before each line is in small print
        val message = ViewModelProvider(viewer)[PeriodicUpdateWorkerViewerDialogFragmentViewModel::class.java].autoUpdateMessage.value!!
        assertEquals(12.sp, message.spanStyles.first().item.fontSize)
        // Start 0 and exclusive end 8 mean the small style covers exactly the first eight
        // characters of the message.
        assertEquals(0 to 8, message.spanStyles.first().let { it.start to it.end })
        host.click("Close")
        host.settle()
        assertFalse(viewer.isAdded)
    }
}
