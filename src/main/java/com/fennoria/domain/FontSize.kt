package com.fennoria.domain

/** The app's font size setting, as a scale of Compose's font sizes. */
object FontSize {
    private var composeFontScale = 1f

    fun getComposeFontScale(): Float = composeFontScale

    /** Loads the setting given in percent. */
    fun load(percent: Int) {
        composeFontScale = percent / 100f
    }
}
