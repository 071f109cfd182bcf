/*
 * Turns a VAST document whose Wrapper ads carry their resolved chained documents into one
 * aggregated ad. flatten walks from the root to the first InLine it reaches. aggregate then
 * reverses that chain so the InLine comes first and merges every level's lists in that order.
 * Single values come from the InLine, its first linear creative, or the first APC extension that
 * has them. Strings pass through trimmedNullIfEmpty.
 */
package jp.obnotia.sscore.housevast.aggregate

import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.vast.model.APCExtension
import jp.obnotia.sscore.vast.model.AdVerifications
import jp.obnotia.sscore.vast.model.Creative
import jp.obnotia.sscore.vast.model.Vast

/**
 * Joins a resolved Wrapper chain into one ad: the InLine gives the creative, and every Wrapper on
 * the way adds its impressions, trackings, errors, click trackings, companions, icons and
 * extensions. Lists hold the InLine's entries first, then each Wrapper's up to the root.
 */
object HouseVASTAggregator {

    /**
     * The chain from the root to the first InLine it reaches, one single-ad VAST per document;
     * empty when no ad reaches an InLine.
     */
    fun flatten(vast: Vast): List<Vast> {
        for (ad in vast.ads) {
            // Each level keeps only the ad being followed, so every document in the result holds
            // exactly one ad. aggregate relies on this when it takes ads.first().
            val self = vast.copy(ads = listOf(ad))
            if (ad.inline != null) return listOf(self)
            // Ads are tried in order, and a Wrapper whose chain reaches no InLine is passed over.
            // For example, root ads [W1 with an empty chain, I2] give [root holding I2]. Root ads
            // [W1 chaining to a document holding I3] give [root holding W1, that document].
            val chained = ad.wrapper?.chainedVast?.let(::flatten).orEmpty()
            if (chained.isNotEmpty()) return listOf(self) + chained
        }
        return emptyList()
    }

    /** A NoInLine failure when [flat] does not end in an InLine. */
    fun aggregate(flat: List<Vast>): HouseVASTResult<HouseVASTAggregatedAd> {
        // The last document should hold the InLine. An empty list, or a last ad without an inline,
        // fails with NoInLine.
        val ad = flat.lastOrNull()?.ads?.firstOrNull()
        val inline = ad?.inline ?: return HouseVASTResult.Failure(HouseVASTError.NoInLine())
        // After reversing, index 0 is the InLine and the last entry is the root Wrapper. The
        // creatives, linears and icons lists below keep this order.
        val chain = flat.asReversed().map { it.ads.first() }
        val creatives = chain.map { (it.inline?.creatives ?: it.wrapper?.creatives)?.creatives.orEmpty() }
        val linears = creatives.map { list -> list.mapNotNull(Creative::linear) }
        // Only the InLine's creatives supply the single creative, the first one with a linear.
        // When none has a linear, the creative ids, duration, skip offset and media files come out
        // null or empty.
        val creative = creatives.first().firstOrNull { it.linear != null }
        val linear = creative?.linear
        val extensions = chain.flatMap { (it.inline?.extensions ?: it.wrapper?.extensions)?.extensions.orEmpty() }
        val apcExtensions = extensions.filterIsInstance<APCExtension>()
        // Icons are kept as one list per level. rootIcons is the last level, the root Wrapper;
        // closestIcons is the first level nearest the InLine that has any icons.
        val icons = linears.map { list -> list.flatMap { it.icons?.icons.orEmpty() } }
        val allLinears = linears.flatten()
        // Linears from every level feed clickThroughs, clickTrackings and trackings, InLine first,
        // so several click-throughs can survive. A tracking event is kept only when it equals some
        // type's vastName. For example, "start" becomes START, while an event such as
        // "acceptInvitation", which matches no vastName, is dropped.
        return HouseVASTResult.Success(
            HouseVASTAggregatedAd(
                vastVersion = trimmed(flat.last().version),
                adId = trimmed(ad.id),
                adSystem = trimmed(inline.adSystem?.value),
                adTitle = trimmed(inline.adTitle),
                description = trimmed(inline.description),
                advertiser = trimmed(inline.advertiser),
                creativeId = trimmed(creative?.creativeId),
                creativeAdId = trimmed(creative?.adId),
                duration = trimmed(linear?.duration),
                skipOffset = trimmed(linear?.skipOffset),
                mediaFiles = linear?.mediaFiles.orEmpty(),
                clickThroughs = allLinears.mapNotNull { trimmed(it.clickThrough) },
                clickTrackings = allLinears.flatMap { it.clickTrackings },
                impressions = chain.flatMap { (it.inline?.impressions ?: it.wrapper?.impressions).orEmpty() }.map { it.url },
                trackings = allLinears.flatMap { it.trackingEvents }.mapNotNull { tracking ->
                    HouseVASTTrackingEventType.values().firstOrNull { it.vastName == tracking.event }
                        ?.let { HouseVASTTrackingURL(it, tracking.url, tracking.offset) }
                },
                errors = chain.flatMap { (it.inline?.errors ?: it.wrapper?.errors).orEmpty() }.map { it.url },
                companions = creatives.flatten().flatMap { it.companionAds?.companions.orEmpty() },
                apcExtensions = apcExtensions,
                pmpExtension = creatives.flatten().firstNotNullOfOrNull { it.creativeExtensions?.pmpCreativeExtension },
                endCardFallback = apcExtensions.firstNotNullOfOrNull { it.resourceEndCard },
                linkText = apcExtensions.firstNotNullOfOrNull { it.linkText },
                icons = icons.flatten(),
                rootIcons = icons.last(),
                closestIcons = icons.firstOrNull { it.isNotEmpty() }.orEmpty(),
                verifications = extensions.filterIsInstance<AdVerifications>().flatMap { it.verifications },
            ),
        )
    }

    /**
     * Every string field of the aggregated ad goes through this one helper.
     */
    private fun trimmed(value: String?): String? = HouseVASTAggregatorKt.trimmedNullIfEmpty(value)
}
