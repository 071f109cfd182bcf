/*
 * Describes one icon; every field is nullable and defaults to null, so partial data still builds
 * an instance.
 */
package jp.obnotia.sscore.vast.model

data class Icon(
    val program: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val xPosition: String? = null,
    val yPosition: String? = null,
    val apiFramework: String? = null,
    val staticResource: StaticResource? = null,
    val iconClicks: IconClicks? = null
)
