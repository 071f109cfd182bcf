package com.fennoria.core_compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme

/** The Compose screens' shared parts. */
object TPComposeUtil {
    /** The blank space below a list's last row: [ratio] of the screen's height. */
    @Composable
    fun MyDummySpacer(ratio: Float) {
        Spacer(Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp * ratio))
    }

    @Composable
    fun ImageByIconWithColor(iconWithColor: IconWithColor, contentDescription: String?, modifier: Modifier = Modifier) {
        Image(
            painterResource(iconWithColor.icon.drawableRes()),
            contentDescription,
            modifier,
            colorFilter = iconWithColor.color?.let { ColorFilter.tint(Color(it.value)) },
        )
    }

    /** A user's picture from [url] (loaded by Coil), the [fallback] icon until then or without one. */
    @Composable
    fun resolveUserIconPainter(url: String?, fallback: IconWithColor): Painter {
        val icon = painterResource(fallback.icon.drawableRes())
        return rememberAsyncImagePainter(url, placeholder = icon, error = icon, fallback = icon)
    }

    /** The row's colour label at its left edge: [color] (0: none), with [subColor] in its lower half when there is one. */
    @Composable
    fun ColorLabelArea(color: Int, theme: Theme, subColor: Int) {
        Column(Modifier.width(4.dp).fillMaxHeight().background(Color(theme.bgColor.value))) {
            Box(Modifier.fillMaxWidth().weight(1f).background(Color(color)))
            if (subColor != 0) Box(Modifier.fillMaxWidth().weight(1f).background(Color(subColor)))
        }
    }

    /** The theme's background, darker by [gradDiffLevel] (of 255) at the bottom; none over the user's own image. */
    fun Modifier.backgroundByColorAndGradient(bgColor: TPColor, gradDiffLevel: Int, customBg: Boolean): Modifier {
        if (customBg) return this
        val top = Color(bgColor.value)
        val d = gradDiffLevel / 255f
        val bottom = Color((top.red - d).coerceAtLeast(0f), (top.green - d).coerceAtLeast(0f), (top.blue - d).coerceAtLeast(0f), top.alpha)
        return background(Brush.verticalGradient(listOf(top, bottom)))
    }
}

/** The font the user chose for the app's texts. */
object TPComposeFontProvider {
    val myFontFamily: FontFamily = FontFamily.Default
}
