package jp.obnotia.sscore.vast.model

import java.io.Serializable

/**
 * [chainedVast] is the VAST fetched from [vastAdTagURI]; null until the chain is resolved.
 */
data class Wrapper(
    val vastAdTagURI: String,
    val adSystem: AdSystem? = null,
    val impressions: List<Impression> = emptyList(),
    val errors: List<ErrorTracking> = emptyList(),
    val creatives: Creatives? = null,
    val extensions: Extensions? = null,
    val chainedVast: Vast? = null,
) : Serializable
