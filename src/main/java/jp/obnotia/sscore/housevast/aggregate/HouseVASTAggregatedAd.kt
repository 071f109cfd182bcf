package jp.obnotia.sscore.housevast.aggregate

import jp.obnotia.sscore.vast.model.APCExtension
import jp.obnotia.sscore.vast.model.CreativeExtension
import jp.obnotia.sscore.vast.model.EndCard
import jp.obnotia.sscore.vast.model.Icon
import jp.obnotia.sscore.vast.model.MediaFile
import jp.obnotia.sscore.vast.model.VastCompanion
import jp.obnotia.sscore.vast.model.VerificationExtension

/**
 * HouseVASTの広告情報を集約したデータ。
 */
data class HouseVASTAggregatedAd(
    val vastVersion: String?,
    val adId: String?,
    val adSystem: String?,
    val adTitle: String?,
    val description: String?,
    val advertiser: String?,
    val creativeId: String?,
    val creativeAdId: String?,
    val duration: String?,
    val skipOffset: String?,
    val mediaFiles: List<MediaFile>,
    val clickThroughs: List<String>,
    val clickTrackings: List<String>,
    // Tracking
    val impressions: List<String>,
    val trackings: List<HouseVASTTrackingURL>,
    val errors: List<String>,
    val companions: List<VastCompanion>,
    // Extensions
    val apcExtensions: List<APCExtension>,
    val pmpExtension: CreativeExtension?,
    val endCardFallback: EndCard?,
    val linkText: String?,
    // Icons
    val icons: List<Icon>,
    val rootIcons: List<Icon>,
    val closestIcons: List<Icon>,
    val verifications: List<VerificationExtension>
)
