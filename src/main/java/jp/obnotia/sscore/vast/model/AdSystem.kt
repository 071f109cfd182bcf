/*
 * Holds an ad system name with an optional version, as a serializable value.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class AdSystem(
  val value: String,
  val version: String? = null
) : Serializable {
  companion object
}
