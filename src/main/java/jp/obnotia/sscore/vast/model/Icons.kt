/*
 * Holds a required list of icons, with no default value and no Serializable marker.
 */
package jp.obnotia.sscore.vast.model

data class Icons(
    val icons: List<Icon>
)
