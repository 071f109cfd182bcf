package com.fennoria.icon_api

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.shared_core.AccountListConstants
import icons.Icon
import jp.quasatro.util.TkUtil

/** The icon's image at [size]. */
fun IconWithColor.toDrawable(context: Context, size: IconSize): Drawable {
    val px = TkUtil.dipToPixel(context, size.dp)
    return toDrawable(context).apply { setBounds(0, 0, px, px) }
}

/** The icon of a menu item, [sizeDip] square: an icon in its colour, an image, or a picture at a URL. */
class MenuIcon private constructor(val toDrawable: (Context) -> Drawable, val sizeDip: Int = 24) {
    constructor(icon: IconWithColor) : this({ icon.toDrawable(it) })
    constructor(icon: Icon, color: TPColor?) : this(IconWithColor(icon, color))
    constructor(@DrawableRes res: Int, color: TPColor?) : this(IconWithColor(res, color))
    constructor(drawable: Drawable) : this({ drawable.constantState!!.newDrawable().mutate() })

    /** The picture at [url] (cut round if [rounded]), grey until it is loaded. */
    constructor(url: String, rounded: Boolean, size: AccountListConstants.IconSizeDip) : this({ context ->
        LayerDrawable(arrayOf(ColorDrawable(Color.LTGRAY))).also { picture ->
            context.imageLoader.enqueue(ImageRequest.Builder(context).data(url).apply { if (rounded) transformations(CircleCropTransformation()) }
                .target { picture.setDrawable(0, it) }.build())
        }
    }, size.value)

    /** This icon with [drawable] over its lower right corner, [scale] of its size, on a disc of [bgColor]. */
    fun subIcon(drawable: Drawable, scale: Float, bgColor: Int) = MenuIcon({ context ->
        val badge = LayerDrawable(arrayOf(ShapeDrawable(OvalShape()).apply { paint.color = bgColor }, drawable.constantState!!.newDrawable()))
        val inset = TkUtil.dipToPixel(context, (sizeDip * (1 - scale)).toInt())
        LayerDrawable(arrayOf(toDrawable(context), badge)).apply { setLayerInsetRelative(1, inset, inset, 0, 0) }
    }, sizeDip)
}

/** A menu item of the dialog; a colour label at its left marks it, an icon at its right may have an action of its own. */
class IconAlertDialogItem(val icon: MenuIcon, val text: CharSequence, val action: () -> Unit) {
    var leftColorLabel: TPColor? = null
        private set
    var rightIcon: Pair<IconWithColor, () -> Unit>? = null
        private set

    fun setLeftColorLabel(color: TPColor) {
        leftColorLabel = color
    }

    fun setRightIcon(icon: IconWithColor, action: () -> Unit) {
        rightIcon = icon to action
    }
}

/** A shown dialog of menu items. */
class IconAlertDialog(private val dialog: AlertDialog) {
    fun show() = also { dialog.show() }

    fun dismiss() = dialog.dismiss()
}

/** A dialog of menu items, each an icon and a text; a tap on one closes the dialog (unless told not to) and runs its action. */
class IconAlertDialogBuilder(private val context: Context) {
    private val items = mutableListOf<IconAlertDialogItem>()
    private val builder = AlertDialog.Builder(context)
    private var autoCloseDialog = true

    fun addMenu(icon: MenuIcon, text: CharSequence, action: () -> Unit) = IconAlertDialogItem(icon, text, action).also { items += it }

    fun setTitle(textId: Int) = builder.setTitle(textId)

    fun setTitle(text: CharSequence) = builder.setTitle(text)

    fun setPositiveButton(textId: Int, action: (() -> Unit)? = null) = builder.setPositiveButton(textId) { _, _ -> action?.invoke() }

    fun setNegativeButton(textId: Int, action: (() -> Unit)?) = builder.setNegativeButton(textId) { _, _ -> action?.invoke() }

    fun setAutoCloseDialog(autoClose: Boolean) {
        autoCloseDialog = autoClose
    }

    fun show() = create().show()

    fun create(): IconAlertDialog {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val dialog = builder.setView(ScrollView(context).apply { addView(list) }).create()
        val pad = TkUtil.dipToPixel(context, 12)
        fun tap(action: () -> Unit) = View.OnClickListener {
            if (autoCloseDialog) dialog.dismiss()
            action()
        }
        for (item in items) {
            val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            item.leftColorLabel?.let { row.addView(View(context).apply { setBackgroundColor(it.value) }, pad / 3, LinearLayout.LayoutParams.MATCH_PARENT) }
            val iconSize = TkUtil.dipToPixel(context, item.icon.sizeDip)
            row.addView(TextView(context).apply {
                text = item.text
                setPadding(pad * 2, pad, pad * 2, pad)
                compoundDrawablePadding = pad
                setCompoundDrawablesRelative(item.icon.toDrawable(context).apply { setBounds(0, 0, iconSize, iconSize) }, null, null, null)
                setOnClickListener(tap(item.action))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            item.rightIcon?.let { (icon, action) ->
                row.addView(ImageView(context).apply {
                    setImageDrawable(icon.toDrawable(context))
                    setPadding(pad, pad, pad * 2, pad)
                    setOnClickListener(tap(action))
                })
            }
            list.addView(row)
        }
        return IconAlertDialog(dialog)
    }
}
