/*
 * A companion ad with an optional static resource and click-through URL.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class VastCompanion(
    val staticResource: StaticResource? = null,
    val companionClickThrough: String? = null,
) : Serializable
