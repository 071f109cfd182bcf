package com.fennoria.icon_api

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import jp.quasatro.util.TkUtil

/** The icon's image at [size]. */
fun IconWithColor.toDrawable(context: Context, size: IconSize): Drawable {
    val px = TkUtil.dipToPixel(context, size.dp)
    return toDrawable(context).apply { setBounds(0, 0, px, px) }
}

/** The icon of a menu item. */
class MenuIcon(val icon: IconWithColor)

/** A dialog of menu items, each an icon and a text; a tap on one closes the dialog and runs its action. */
class IconAlertDialogBuilder(private val context: Context) {
    private val items = mutableListOf<Triple<MenuIcon, String, () -> Unit>>()
    private val builder = AlertDialog.Builder(context)

    fun addMenu(icon: MenuIcon, text: String, action: () -> Unit) {
        items += Triple(icon, text, action)
    }

    fun setPositiveButton(textId: Int) {
        builder.setPositiveButton(textId, null)
    }

    fun show(): AlertDialog {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val dialog = builder.setView(ScrollView(context).apply { addView(list) }).create()
        val pad = TkUtil.dipToPixel(context, 12)
        for ((icon, text, action) in items) {
            list.addView(TextView(context).apply {
                this.text = text
                setPadding(pad * 2, pad, pad * 2, pad)
                compoundDrawablePadding = pad
                setCompoundDrawablesRelative(icon.icon.toDrawable(context, IconSize(24)), null, null, null)
                setOnClickListener {
                    dialog.dismiss()
                    action()
                }
            })
        }
        dialog.show()
        return dialog
    }
}
