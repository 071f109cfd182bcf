/*
 * Groups an icon's required click-tracking strings with an optional click-through target.
 */
package jp.obnotia.sscore.vast.model

data class IconClicks(
    val clickTrackings: List<String>,
    val clickThrough: String? = null
)
