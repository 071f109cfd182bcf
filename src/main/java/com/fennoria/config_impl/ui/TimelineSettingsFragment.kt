/*
 * Adds menu entries to an IconAlertDialogBuilder. The two overloads differ only in whether the
 * icon comes from an IconWithColor or a Drawable.
 */
package com.fennoria.config_impl.ui

import android.graphics.drawable.Drawable
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon

fun IconAlertDialogBuilder.addTapExItem(string: String, selected: Boolean, iconWithColor: IconWithColor, clickAction: () -> Unit) {
    // A selected entry gets a suffix and an orange left label. For example, "Open" with selected
    // true shows as "Open[SELECTED]".
    val item = addMenu(MenuIcon(iconWithColor), string + if (selected) "[SELECTED]" else "", clickAction)
    if (selected) {
        item.setLeftColorLabel(TPColor.COLOR_ORANGE)
    }
}

fun IconAlertDialogBuilder.addTapExItem(string: String, selected: Boolean, drawable: Drawable, clickAction: () -> Unit) {
    val item = addMenu(MenuIcon(drawable), string + if (selected) "[SELECTED]" else "", clickAction)
    if (selected) {
        item.setLeftColorLabel(TPColor.COLOR_ORANGE)
    }
}
