/*
 * Checks how VastManagerKt and VastUrls clean up tag and tracking URLs, and how
 * VastParserException builds its messages.
 */
package jp.obnotia.sscore.vast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VastUrlsTest {
    @Test
    fun tagUrisLoseAllWhitespaceAndBadUrlsAreKeptOrDropped() {
        // All whitespace goes, including the tab inside the query, not only at the ends.
        assertEquals("http://127.0.0.1/vast?a=1&b=2", VastManagerKt.vastAdTagUriForFetch("\n  http://127.0.0.1/vast?a=1\t&b=2 \n"))
        // A string that is not a URL stays its own visited key.
        assertEquals("not a url", VastManagerKt.visitedKeyOf("not a url"))
        // A string that is not a URL gives null, so it is not sent.
        assertNull(VastUrls.sentUrlString("not a url"))
        assertEquals("http://127.0.0.1/t", VastUrls.sentUrlString("http://127.0.0.1/t"))
        // The string is trimmed and &amp; becomes &.
        assertEquals("http://127.0.0.1/t?a=1&b=2", VastUrls.normalizedTrackingURLString(" http://127.0.0.1/t?a=1&amp;b=2\n"))
    }

    @Test
    fun parseErrorsNameTheCauseClassNotItsMessage() {
        val error = VastParserException.parseError(IllegalStateException("secret"))
        // The message names only the cause's class; the cause's own text ("secret") is left out.
        assertEquals("VAST parse error: IllegalStateException", error.message)
        // The string form keeps no cause.
        assertNull(VastParserException.parseError("bad tag").cause)
    }
}
