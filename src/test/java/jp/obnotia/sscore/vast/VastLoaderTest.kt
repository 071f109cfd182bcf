/*
 * Checks that VastLoader.loadData hands back the body of a URL on the test server, or, for a path
 * that is not served, an error whose cause is the HTTP exception.
 */
package jp.obnotia.sscore.vast

import android.app.Application
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.http.SSCoreHttpException
import jp.obnotia.sscore.type.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VastLoaderTest {
    @Test
    fun loadGetsTheBodyOrANetworkError() {
        fun load(path: String) = await<Result<ByteArray, VastParserException>> { done -> VastLoader().loadData(URL(server.baseUrl() + path)) { done(it) } }
        // 28 is the size of the MP4 body that the server returns for a /vast/ path ending in .mp4.
        assertEquals(28, load("/vast/video.mp4").data.forced().size)
        // A path that is not served gets an error whose cause is the HTTP client's exception.
        assertTrue(load("/vast/missing").error.forced().cause is SSCoreHttpException)
    }
}
