package com.fennoria.domain

/** A colour of the app's theme, as an ARGB [value]. */
class TPColor(var value: Int)

/** The app's colours. [currentTheme] follows the night mode (re-read on a change of it). */
open class Theme(
    val isLightTheme: Boolean,
    val bgColor: TPColor,
    val bodyTextColor: TPColor,
    val dateTextColor: TPColor = TPColor(0xFF888888.toInt()),
) {
    /** The lines between a list's rows. */
    val listDividerColor = TPColor(if (isLightTheme) 0xFFE0E0E0.toInt() else 0xFF424242.toInt())

    /** How much darker a row's background gets from its top to its bottom (0: flat). */
    var bgGradDiffLevel = 0

    /** The user's own background image shows behind the lists: their rows draw none. */
    var customBg = false

    companion object {
        @JvmField
        val light = Theme(true, TPColor(0xFFFFFFFF.toInt()), TPColor(0xFF212121.toInt()))

        @JvmField
        val dark = Theme(false, TPColor(0xFF121212.toInt()), TPColor(0xFFEEEEEE.toInt()))

        @JvmStatic
        var currentTheme: Theme = light
    }
}
