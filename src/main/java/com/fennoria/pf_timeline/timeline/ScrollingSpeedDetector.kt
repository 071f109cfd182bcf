/*
 * Keeps the last three scroll deltas as absolute values with their times, newest in slot 0, and
 * reports fast scrolling when the newest delta exceeds 10 and arrived under 200 ms ago.
 */
package com.fennoria.pf_timeline.timeline

class ScrollingSpeedDetector {
    internal var times = LongArray(SLOT_COUNT)
    private val scrollDeltas = LongArray(SLOT_COUNT)

    companion object {
        private const val SLOT_COUNT = 3
    }

    fun add(delta: Int) {
        for (i in SLOT_COUNT - 1 downTo 1) {
            times[i] = times[i - 1]
            scrollDeltas[i] = scrollDeltas[i - 1]
        }
        times[0] = System.currentTimeMillis()
        scrollDeltas[0] = (if (delta <= 0) -delta else delta).toLong()
    }

    fun isFastScrolling(): Boolean {
        // A zero time marks an empty slot, so fewer than three add calls always give false.
        if (times[0] == 0L || times[1] == 0L || times[2] == 0L) {
            return false
        }
        val currentTime = System.currentTimeMillis()
        val isFastEnough = currentTime - times[0] < 200
        val isFastScroll = scrollDeltas[0] > 10
        return isFastEnough && isFastScroll
    }
}
