package com.fennoria.domain

import androidx.annotation.DrawableRes
import com.fennoria.R

/** An icon of the app's set: its image (a placeholder shape in its own colour, the art being missing). */
class IconWithColor(@DrawableRes val icon: Int)

/** An icon's size in dp. */
@JvmInline
value class IconSize(val dp: Int)

/** The app's icons. */
object TPIcons {
    val clearButton = IconWithColor(R.drawable.ic_clear_button)
    val clearButtonTapping = IconWithColor(R.drawable.ic_clear_button_tapping)
    val undoButton = IconWithColor(R.drawable.ic_undo_button)
    val doubleQuote = IconWithColor(R.drawable.ic_double_quote)
    val minimizeButton = IconWithColor(R.drawable.ic_minimize_button)
    val maximizeButton = IconWithColor(R.drawable.ic_maximize_button)
    val debugInfo = IconWithColor(R.drawable.ic_debug_info)
    val compose = IconWithColor(R.drawable.ic_compose)
    val reload = IconWithColor(R.drawable.ic_reload)
    val retweet = IconWithColor(R.drawable.ic_retweet)
    val reply = IconWithColor(R.drawable.ic_reply)
    val translate = IconWithColor(R.drawable.ic_g_translate_4285f4_36dp)
    val commandButton = IconWithColor(R.drawable.ic_command_button)
    val userMenuButton = IconWithColor(R.drawable.ic_user_menu_button)
    val hashtagButton = IconWithColor(R.drawable.ic_hashtag_button)
}
