/*
 * Defines the selectable themes, each pairing a numeric id, a light flag, a stored ThemeValue and
 * a display title, with lookups by numeric id or by ThemeValue.
 */
package com.fennoria.domain

enum class ThemeId(
    val rawId: Int,
    val isLightTheme: Boolean,
    val themeValue: ThemeValue,
    val title: String,
) {
    /**
     * Light and Dark use platform style resource ids as rawId, so the custom ids must not collide
     * with them, because fromInt returns the first match.
     */
    Light(android.R.style.Theme_Light, true, ThemeValue("Light"), "Light"),
    Dark(android.R.style.Theme_Black, false, ThemeValue("Black"), "Dark"),
    Paris(100, false, ThemeValue("Paris"), "Paris(D)"),
    Green(110, false, ThemeValue("Green"), "Green(D)"),
    Sakura(200, true, ThemeValue("Sakura"), "Sakura(L)"),
    Char(120, false, ThemeValue("Char"), "Char(D)"),
    ResearchGreen(300, true, ThemeValue("ResearchGreen"), "ResearchGreen(L)"),
    CoralPink(301, true, ThemeValue("CoralPink"), "CoralPink(L)"),
    CafeLatte(302, true, ThemeValue("CafeLatte"), "CafeLatte(L)"),
    Mammoth(303, true, ThemeValue("Mammoth"), "Mammoth(L)"),
    Tai(400, true, ThemeValue("Tai"), "Tai(L)"),
    ;

    /**
     * Yields only the numeric id, so Paris prints "100", not its name.
     */
    override fun toString(): String {
        return "$rawId"
    }

    companion object {
        /**
         * Unlike fromThemeValue, an id with no match throws IllegalStateException instead of
         * falling back.
         */
        fun fromInt(value: Int): ThemeId {
            return values().find { themeid ->
                themeid.rawId == value
            } ?: throw IllegalStateException()
        }

        // Unknown theme values fall back to Light
        fun fromThemeValue(themeValue: ThemeValue): ThemeId {
            return values().find { themeid ->
                themeid.themeValue == themeValue
            } ?: Light
        }
    }
}
