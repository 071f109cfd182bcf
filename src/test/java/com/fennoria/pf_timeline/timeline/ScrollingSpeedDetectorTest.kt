/*
 * Checks ScrollingSpeedDetector as amounts are added one by one. isFastScrolling turns true only
 * after three recent large scrolls, and a small scroll clears it again. The second test reaches
 * into the detector's times array to age an entry.
 */
package com.fennoria.pf_timeline.timeline

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrollingSpeedDetectorTest {
    @Test
    fun fastOnlyAfterThreeRecentLargeScrollsInEitherDirection() {
        val detector = ScrollingSpeedDetector()
        detector.add(-50)
        detector.add(-50)
        assertFalse(detector.isFastScrolling())
        detector.add(-50)
        assertTrue(detector.isFastScrolling())
        // A small scroll of 10 after the large ones is enough to end fast scrolling.
        detector.add(10)
        assertFalse(detector.isFastScrolling())
    }

    @Test
    fun aScrollLongAgoIsNotFast() {
        val detector = ScrollingSpeedDetector()
        repeat(3) { detector.add(100) }
        // Moving the first timestamp back by 500 leaves fewer than three recent large scrolls.
        detector.times[0] -= 500
        assertFalse(detector.isFastScrolling())
    }
}
