package com.fennoria.shared_core.util

import androidx.annotation.DrawableRes
import com.fennoria.R

object SharedResourceUtil {
    /** The pin button's image: pinned, or not pinned on a light or a dark theme. */
    @DrawableRes
    fun getPinnedDrawableResource(pinned: Boolean, isLightTheme: Boolean): Int = when {
        pinned -> R.drawable.ic_pinned
        isLightTheme -> R.drawable.ic_unpinned_light
        else -> R.drawable.ic_unpinned_dark
    }
}
