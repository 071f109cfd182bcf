/*
 * Holds a required list of creatives, with no default value and no Serializable marker.
 */
package jp.obnotia.sscore.vast.model

data class Creatives(
    val creatives: List<Creative>
)
