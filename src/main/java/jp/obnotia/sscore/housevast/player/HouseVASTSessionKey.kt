package jp.obnotia.sscore.housevast.player

import java.util.concurrent.atomic.AtomicLong

/**
 * Names one show: the placement, the engine (its serial in this process) and the load generation.
 * It travels to the player activity as its encoded string.
 */
data class HouseVASTSessionKey(val placementID: String, val mediationSerial: Long, val generation: Long) {
    fun encode(): String = "$mediationSerial:$generation:$placementID"

    companion object {
        private val serials = AtomicLong()

        @JvmStatic
        fun nextMediationSerial(): Long = serials.incrementAndGet()

        /** Null for null or a string that encode did not make. */
        @JvmStatic
        fun decode(encoded: String?): HouseVASTSessionKey? {
            val parts = encoded?.split(":", limit = 3) ?: return null
            if (parts.size != 3) return null
            return HouseVASTSessionKey(parts[2], parts[0].toLongOrNull() ?: return null, parts[1].toLongOrNull() ?: return null)
        }
    }
}
