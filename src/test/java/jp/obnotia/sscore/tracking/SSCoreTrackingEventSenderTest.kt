/*
 * Sends beacons through SSCoreTrackingEventSender and checks what its completion receives. Success
 * gives an empty Optional. Failure gives the exception: a MalformedURLException for an unknown
 * scheme, or an SSCoreHttpException with ERROR_STATUS_CODE for a 404. A listener on a DEBUG logger
 * captures messages to show that the logged URL keeps the scheme and host but replaces the rest.
 * SdkTestHost is reset before each test.
 */
package jp.obnotia.sscore.tracking

import android.app.Application
import jp.obnotia.sscore.SdkTestHost
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.http.SSCoreHttpException
import jp.obnotia.sscore.http.SSCoreHttpRequest
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.type.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.MalformedURLException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSCoreTrackingEventSenderTest {
    @Before
    fun setUp() = SdkTestHost.reset()

    /**
     * Blocks until sendEvent's completion fires and returns the Optional it was given.
     */
    private fun send(sender: SSCoreTrackingEventSender, url: String) =
        await<Optional<Exception>> { done -> sender.sendEvent(url, SSCoreHttpRequest.Method.GET) { done(it) } }

    @Test
    fun aBeaconReachesTheServerAndIsRecorded() {
        assertTrue(send(SSCoreTrackingEventSender(), server.baseUrl() + "/beacon/impression?seq=1").isEmpty)
        // The server records the path together with its query string.
        assertEquals("/beacon/impression?seq=1", server.hits().last())
    }

    @Test
    fun failuresReachTheListenerAndTheLogHidesTheirUrls() {
        val logged = mutableListOf<String>()
        val logger = SSCoreLogger("test").apply {
            level = SSCoreLogger.LogLevel.DEBUG
            listener = SSCoreLogger.OnLogListener { _, _, message, _, _ -> logged += message }
        }
        val sender = SSCoreTrackingEventSender(logger)
        assertTrue(send(sender, "nothing://here").forced() is MalformedURLException)
        val status = send(sender, server.baseUrl() + "/nothing/secret?id=7").forced() as SSCoreHttpException
        assertEquals(SSCoreHttpException.Code.ERROR_STATUS_CODE, status.code)
        // The exception message ends with the status code.
        assertTrue(status.message!!.endsWith("404"))
        assertTrue(logged.last().endsWith("url=http://127.0.0.1/<omitted>"))
        // The path's secret part appears in no logged message.
        assertFalse(logged.any { "secret" in it })
    }
}
