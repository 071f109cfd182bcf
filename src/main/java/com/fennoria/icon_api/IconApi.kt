package com.fennoria.icon_api

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.fennoria.domain.IconWithColor

/** The icon's image, tinted in its colour. */
fun IconWithColor.toDrawable(context: Context): Drawable =
    ContextCompat.getDrawable(context, icon.drawableRes())!!.mutate().also { d -> color?.let { d.setTint(it.value) } }
