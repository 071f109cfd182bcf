/*
 * The companions read from one CompanionAds element, kept in document order.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class VastCompanionAds(
    val companions: List<VastCompanion> = emptyList(),
) : Serializable
