/*
 * Wraps a list of extensions, empty by default, in a Serializable holder.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class Extensions(
    val extensions: List<Extension> = emptyList()
) : Serializable {
    companion object
}
