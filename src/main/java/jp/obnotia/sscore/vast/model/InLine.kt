/*
 * Holds the fields of an inline VAST ad. Each field is nullable or defaults to an empty list, so
 * an empty InLine is valid.
 */
package jp.obnotia.sscore.vast.model

import java.io.Serializable

data class InLine(
    val adSystem: AdSystem? = null,
    val adTitle: String? = null,
    val description: String? = null,
    val advertiser: String? = null,
    val impressions: List<Impression> = emptyList(),
    val errors: List<ErrorTracking> = emptyList(),
    val creatives: Creatives? = null,
    val extensions: Extensions? = null,
) : Serializable
