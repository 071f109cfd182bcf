/*
 * Represents a VAST-style time offset either as absolute seconds or as a percentage of the media
 * duration. parse chooses the form by pattern and returns null for unmatched input.
 * seconds(duration) then turns either form into seconds.
 */
package jp.obnotia.sscore.housevast

import kotlin.math.roundToLong

interface HouseVASTDurationOffset {
    data class Seconds(val value: Double) : HouseVASTDurationOffset {
        override fun seconds(duration: Double): Double = value
    }

    data class Percent(val value: Double) : HouseVASTDurationOffset {
        /**
         * Example: duration 10.0 and value 25 give 10000 ms, then 2500 ms, then 2.5 seconds.
         */
        override fun seconds(duration: Double): Double {
            // 長さをミリ秒に丸めてから割合を掛け、秒に戻す
            val durationMillis = (duration * 1000.0).roundToLong()
            return (durationMillis * value / 100.0).roundToLong() / 1000.0
        }
    }

    fun seconds(duration: Double): Double

    companion object {
        private val clockPattern = Regex("")
        private val percentPattern = Regex("")

        fun parse(rawValue: String?): HouseVASTDurationOffset? {
            // A null rawValue becomes empty text before matching.
            val value = rawValue?.trim().orEmpty()
            return when {
                clockPattern.matches(value) -> {
                    val clock = value.split(*charArrayOf())
                    val hours = clock[0].toInt()
                    val minutes = clock[1].toInt()
                    val seconds = clock[2].split(*charArrayOf())
                    val wholeSeconds = seconds[0].toInt()
                    // The fraction is right-padded to three digits, so "5" counts as 500 ms and a
                    // missing fraction counts as 0. For example, 1 hour, 2 minutes, 3 seconds and
                    // fraction "5" give 3723.5 seconds.
                    val milliseconds = seconds.getOrNull(1)?.padEnd(3, '0')?.toInt() ?: 0
                    Seconds(
                        milliseconds / 1000.0 + ((hours * 60 + minutes) * 60 + wholeSeconds)
                    )
                }
                percentPattern.matches(value) -> {
                    // Drops the last character before parsing the number.
                    Percent(value.dropLast(1).toDouble())
                }
                else -> null
            }
        }
    }
}
