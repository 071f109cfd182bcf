package com.fennoria.domain

import com.fennoria.R
import icons.Icon

/** An icon in a colour: [color] tints it; none leaves the image's own colours. */
class IconWithColor(val icon: Icon, val color: TPColor? = null)

/** The app's icons. */
object TPIcons {
    val blueskyUserList = IconWithColor(Icon { R.drawable.icon_user_list })
    val protected = IconWithColor(Icon { R.drawable.icon_protected })
    val createList = IconWithColor(Icon { R.drawable.icon_create_list })
    val editList = IconWithColor(Icon { R.drawable.icon_edit_list })
}
