/*
 * Checks that SSCoreAppInfoProvider returns a future that completes only once the main looper
 * runs. With a context, the result carries the package name as appId. With a null context, the
 * future completes with an error message instead of data.
 */
package jp.obnotia.sscore.device

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the SDK needs none of the app's start-up
class SSCoreAppInfoProviderTest {
    @Test
    fun theAppInfoArrivesOnTheMainLooper() {
        val context = RuntimeEnvironment.getApplication()
        val future = SSCoreAppInfoProvider(context).provideAppInfo()
        // Nothing has run on the main looper yet, so the future is still pending.
        assertFalse(future.isDone)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.packageName, future.get().data.forced().appId)

        val failed = SSCoreAppInfoProvider(null).provideAppInfo()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The AppInfo instance isn't created because the context is null.", failed.get().error.forced().message)
    }
}
