/*
 * Pins the VAST error code of each HouseVASTError subtype, with several subtypes sharing 401 or
 * 900. It also shows that reading the code of a subtype the lookup does not list throws.
 */
package jp.obnotia.sscore.housevast

import org.junit.Assert.assertEquals
import org.junit.Test

class HouseVASTErrorTest {
    @Test
    fun eachErrorMapsToItsVastErrorCode() {
        val codes = listOf(
            HouseVASTError.Parse(null) to 100,
            HouseVASTError.NoInLine() to 303,
            HouseVASTError.MediaFileNotFound() to 403,
            HouseVASTError.ResourceLoad(null) to 401,
            HouseVASTError.Network(404, false) to 401,
            HouseVASTError.Playback("decoder") to 405,
            HouseVASTError.InvalidState("shown") to 900,
            HouseVASTError.ActivityLaunch(null) to 900,
            HouseVASTError.AttachTimeout() to 900,
        )
        // The simple class name labels a failing assert, so a mismatch names the error that got
        // the wrong code.
        codes.forEach { (error, code) -> assertEquals(error.javaClass.simpleName, code, error.vastErrorCode) }
    }

    @Test(expected = NoWhenBranchMatchedException::class)
    fun anUnlistedErrorHasNoCode() {
        // An anonymous subclass matches no branch of the lookup's when, so merely reading the code
        // throws.
        object : HouseVASTError("other", null, null) {}.vastErrorCode
    }
}
