/*
 * Checks when work runs inline and when it is posted. MainThreadPoster runs a task at once when
 * the calling thread is on the looper it was given, and otherwise posts the task through its
 * handler. MainLooperExecutor posts work handed to it from a background thread onto the main
 * looper.
 */
package jp.obnotia.sscore.timer

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import jp.obnotia.sscore.housevast.engine.MainLooperExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the SDK needs none of the app's start-up
class MainThreadPosterTest {
    @Test
    fun aTaskRunsInlineOnlyOnTheTargetLooper() {
        val ran = mutableListOf<String>()
        MainThreadPoster(Looper.getMainLooper(), Handler(Looper.getMainLooper())).invoke { ran += "inline" }
        val other = HandlerThread("other").apply { start() }.looper
        // The test runs on the main looper, not on other, so this task waits in the main handler's
        // queue until idle.
        MainThreadPoster(other, Handler(Looper.getMainLooper())).invoke { ran += "posted" }
        assertEquals(listOf("inline"), ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("inline", "posted"), ran)
        other.quit()
    }

    @Test
    fun theMainLooperExecutorPostsWorkFromOtherThreads() {
        val ran = mutableListOf<String>()
        // join makes sure execute has returned before the check that nothing has run yet.
        Thread { MainLooperExecutor.INSTANCE.execute { ran += "posted" } }.apply { start() }.join()
        assertEquals(emptyList<String>(), ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("posted"), ran)
    }
}
