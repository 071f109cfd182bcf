/*
 * Checks SSCoreMainThreadTimer. Scheduling again cancels the pending task, tasks run on the main
 * thread, and a pause holds a due task until resume. A task that reschedules while the resume runs
 * it keeps its new schedule. runMainLooperFor spins the main looper in real time every 5 ms until
 * its time runs out or its condition holds.
 */
package jp.obnotia.sscore.timer

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSCoreMainThreadTimerTest {
    private fun runMainLooperFor(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) }
    }

    @Test
    fun onlyTheLastTaskRunsOnTheMainThreadAndAPauseHoldsItUntilResumed() {
        val timer = SSCoreMainThreadTimer()
        val ran = mutableListOf<String>()
        // Each task appends its name followed by true when it ran on the main looper.
        val task = { name: String -> Runnable { ran += name + (Looper.myLooper() == Looper.getMainLooper()) } }
        timer.cancelAndSchedule(10, task("replaced"))
        timer.cancelAndSchedule(10, task("last"))
        runMainLooperFor(5000) { ran.isNotEmpty() }
        // A further 100 ms shows that the replaced task never runs.
        runMainLooperFor(100)
        assertEquals(listOf("lasttrue"), ran)
        timer.cancelAndSchedule(10, task("cancelled"))
        timer.cancelIfScheduled()
        timer.cancelAndSchedule(100, task("paused"))
        timer.pauseTimer()
        // 300 ms is well past the 100 ms delay, yet nothing runs while the timer is paused.
        runMainLooperFor(300)
        assertEquals(listOf("lasttrue"), ran)
        timer.resumeTimer()
        runMainLooperFor(5000) { ran.size > 1 }
        assertEquals(listOf("lasttrue", "pausedtrue"), ran)
        // A task that a resume past its time runs schedules the timer again: that schedule stands
        timer.cancelAndSchedule(50, Runnable { ran += "late"; timer.cancelAndSchedule(10, task("again")) })
        timer.pauseTimer()
        runMainLooperFor(300)
        timer.resumeTimer()
        runMainLooperFor(5000) { ran.size > 3 }
        assertEquals(listOf("lasttrue", "pausedtrue", "late", "againtrue"), ran)
    }
}
