/*
 * Checks how SSCoreHttpResponse limits and reads its body. A stream body may be exactly the
 * maximum size, but one byte more makes the constructor throw. The readers give empty Optionals
 * for a missing body or for JSON that is not an object, and readData returns a copy of the bytes.
 */
package jp.obnotia.sscore.http

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the SDK needs none of the app's start-up
class SSCoreHttpResponseTest {
    /**
     * The body is a stream of size zero bytes, capped at max.
     */
    private fun response(size: Int, max: Int) = SSCoreHttpResponse(200, emptyMap(), ByteArrayInputStream(ByteArray(size)), max)

    @Test
    fun theBodyMayReachButNotPassMaxBytes() {
        assertEquals(1500, response(1500, 1500).readData().forced().size)
        // 1501 bytes against a cap of 1500 throws inside the constructor, before any read.
        assertTrue(runCatching { response(1501, 1500) }.exceptionOrNull() is SSCoreHttpResponse.ResponseTooLargeException)
    }

    @Test
    fun readersGiveEmptyForAnAbsentOrUnreadableBody() {
        val absent = SSCoreHttpResponse(204, emptyMap(), null as java.io.InputStream?)
        assertTrue(absent.readData().isEmpty && absent.readString().isEmpty && absent.readJson().isEmpty)
        // A JSON array is not accepted by readJson, which returns empty.
        assertTrue(SSCoreHttpResponse(200, emptyMap(), "[1]").readJson().isEmpty)
        assertEquals(1, SSCoreHttpResponse(200, emptyMap(), "{\"a\":1}").readJson().forced().getInt("a"))
        val text = SSCoreHttpResponse(200, emptyMap(), "ab")
        text.readData().forced()[0] = 'x'.code.toByte() // a copy: the stored body stays as it is
        assertArrayEquals("ab".toByteArray(), text.readData().forced())
        assertEquals("ab", text.readString().forced())
    }
}
