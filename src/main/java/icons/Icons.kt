/*
 * Each icon enum constant keeps its drawable resource ID and returns it through the one-method
 * Icon interface, so any icon set can be used alike.
 */
package icons

import androidx.annotation.DrawableRes
import com.fennoria.R

/** An icon of the app's icon sets: its image. */
fun interface Icon {
    @DrawableRes
    fun drawableRes(): Int
}

enum class ArrowIcon(@DrawableRes private val res: Int) : Icon {
    CHEVRON_SMALL_DOWN(R.drawable.icon_chevron_small_down);

    override fun drawableRes() = res
}

enum class MapIcon(@DrawableRes private val res: Int) : Icon {
    COMPASS(R.drawable.icon_compass);

    override fun drawableRes() = res
}
