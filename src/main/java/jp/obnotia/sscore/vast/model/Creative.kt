/*
 * Holds one VAST creative: optional ids, sequence, and linear, non-linear, companion or extension
 * parts, each defaulting to null, serializable.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class Creative(
  val creativeId: String? = null,
  val adId: String? = null,
  val sequence: Int? = null,
  val linear: Linear? = null,
  val nonLinearAds: NonLinearAds? = null,
  val companionAds: VastCompanionAds? = null,
  val creativeExtensions: CreativeExtensions? = null
) : Serializable {
  companion object
}
