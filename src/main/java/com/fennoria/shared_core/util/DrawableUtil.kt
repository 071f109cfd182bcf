/*
 * Both loaders go through load, which turns the dp size into pixels by the display density.
 */
package com.fennoria.shared_core.util

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import com.fennoria.R

/** The services' logos, [sizeDip] square. */
object DrawableUtil {
    fun loadMastodonDrawable(resources: Resources, sizeDip: Int) = load(resources, R.drawable.ic_mastodon, sizeDip)

    fun loadMisskeyDrawable(resources: Resources, sizeDip: Int) = load(resources, R.drawable.ic_misskey, sizeDip)

    /**
     * The pixel size is dp times density, truncated; e.g. 20 dp at density 2.75 gives 55 px.
     * Bounds are set because a drawable draws at zero size without them.
     */
    private fun load(resources: Resources, id: Int, sizeDip: Int) = ResourcesCompat.getDrawable(resources, id, null)!!.apply {
        val size = (sizeDip * resources.displayMetrics.density).toInt()
        setBounds(0, 0, size, size)
    }
}
