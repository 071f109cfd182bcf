/*
 * Checks that SSCoreRewardKey trims surrounding whitespace before comparing and measuring, accepts
 * 128 characters after trimming, and rejects 129 characters or a blank value with the messages
 * shown.
 */
package jp.obnotia.sscore.rewardedad

import org.junit.Assert.assertEquals
import org.junit.Test

class SSCoreRewardKeyTest {
    private fun messageOf(value: String) = runCatching { SSCoreRewardKey(value) }.exceptionOrNull()?.message

    @Test
    fun theKeyIsTrimmedAndHoldsOneTo128Characters() {
        assertEquals(SSCoreRewardKey("user-1"), SSCoreRewardKey("  user-1\n"))
        assertEquals(128, SSCoreRewardKey(" " + "k".repeat(128) + " ").value.length)
        assertEquals("The length of the reward key must be less than 128.", messageOf("k".repeat(129)))
        assertEquals("The reward key must not be empty.", messageOf(" \t "))
    }
}
