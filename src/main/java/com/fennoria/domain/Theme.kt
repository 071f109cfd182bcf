package com.fennoria.domain

/** A colour of the app's theme, as an ARGB [value]. */
class TPColor(var value: Int) {
    companion object {
        @JvmField val COLOR_ORANGE = TPColor(0xFFFF9800.toInt())
        @JvmField val COLOR_GRAY = TPColor(0xFF757575.toInt())
        @JvmField val COLOR_GRAY2 = TPColor(0xFFBDBDBD.toInt())
        @JvmField val COLOR_BLUE = TPColor(0xFF1E88E5.toInt())
        @JvmField val ICON_DEFAULT_COLOR = TPColor(0xFF616161.toInt())
        @JvmField val COLOR_WHITE_SUBICON_BG = TPColor(0xFFFFFFFF.toInt())
    }
}

/** A theme's name as the settings keep it. */
@JvmInline
value class ThemeValue(val value: String)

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
