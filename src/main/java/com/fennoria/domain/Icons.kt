/*
 * Describes icons as an Icon plus an optional tint colour, adds a size type in dp, and gathers the
 * app's fixed icons in one object. The icon_api helpers turn an IconWithColor into a Drawable by
 * looking up the Icon's drawable resource and tinting it only when a colour is set. Every
 * IconWithColor entry here has no colour, so each draws in its image's own colours.
 */
package com.fennoria.domain

import androidx.annotation.DrawableRes
import com.fennoria.R
import icons.Icon

/** An icon in a colour: [color] tints it; none leaves the image's own colours. */
class IconWithColor(val icon: Icon, val color: TPColor? = null) {
    /**
     * Wraps the resource id in an Icon whose lambda returns that id, so callers can pass a plain
     * drawable id where an Icon is expected.
     */
    constructor(@DrawableRes res: Int, color: TPColor?) : this(Icon { res }, color)
}

/** An icon's size in dp. */
@JvmInline
value class IconSize(val dp: Int)

/** The app's icons (placeholder shapes in their own colours where the art is missing). */
object TPIcons {
    val blueskyUserList = IconWithColor(Icon { R.drawable.icon_user_list })
    val protected = IconWithColor(Icon { R.drawable.icon_protected })
    val createList = IconWithColor(Icon { R.drawable.icon_create_list })
    val editList = IconWithColor(Icon { R.drawable.icon_edit_list })
    val clearButton = IconWithColor(Icon { R.drawable.ic_clear_button })
    val clearButtonTapping = IconWithColor(Icon { R.drawable.ic_clear_button_tapping })
    val undoButton = IconWithColor(Icon { R.drawable.ic_undo_button })
    val doubleQuote = IconWithColor(Icon { R.drawable.ic_double_quote })
    val minimizeButton = IconWithColor(Icon { R.drawable.ic_minimize_button })
    val maximizeButton = IconWithColor(Icon { R.drawable.ic_maximize_button })
    val debugInfo = IconWithColor(Icon { R.drawable.ic_debug_info })
    val compose = IconWithColor(Icon { R.drawable.ic_compose })
    val reload = IconWithColor(Icon { R.drawable.ic_reload })
    val retweet = IconWithColor(Icon { R.drawable.ic_retweet })
    val reply = IconWithColor(Icon { R.drawable.ic_reply })
    val translate = IconWithColor(Icon { R.drawable.ic_g_translate_4285f4_36dp })
    val commandButton = IconWithColor(Icon { R.drawable.ic_command_button })
    val userMenuButton = IconWithColor(Icon { R.drawable.ic_user_menu_button })
    val hashtagButton = IconWithColor(Icon { R.drawable.ic_hashtag_button })
    /**
     * This is a colour resource, not a drawable; ContextCompat.getDrawable turns it into a colour
     * drawable, giving an empty icon that still fills its bounds.
     */
    val transparent = IconWithColor(Icon { android.R.color.transparent })
    /**
     * A bare Icon without a colour, unlike the entries above, so the caller supplies the tint, for
     * example through MenuIcon(icon, color).
     */
    val checkIcon = Icon { R.drawable.ic_check }
}
