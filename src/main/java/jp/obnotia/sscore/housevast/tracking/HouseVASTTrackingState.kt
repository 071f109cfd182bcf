/*
 * Resolves an ad's tracking URLs once, at construction, keyed by event type and by progress index.
 * It then hands them out so that single-fire events and progress indices yield URLs only on their
 * first request. A shared lock guards the sets that record what has been consumed, so concurrent
 * callers cannot both fire the same single event.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregatedAd
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingEventType
import jp.obnotia.sscore.housevast.selection.HouseVASTProgressTracking
import jp.obnotia.sscore.vast.VastUrls

internal class HouseVASTTrackingState(
    ad: HouseVASTAggregatedAd,
    progressTrackings: List<HouseVASTProgressTracking>,
    iconClickUrls: List<String> = emptyList(),
) {

    /**
     * Holds an entry for every event type, possibly empty. PROGRESS maps to all progress URLs
     * flattened together, while tryConsume serves progress by index from progressUrls.
     */
    val resolvedUrls: Map<HouseVASTTrackingEventType, List<String>>
    /**
     * Holds one list per progress tracking, in the given order, so progressIndex 2 means the third
     * tracking. URLs that fail to resolve are dropped.
     */
    private val progressUrls: List<List<String>>
    /**
     * Written only inside synchronized(lock). An add that returns false is what marks a repeat
     * call.
     */
    private val consumedTypes = HashSet<HouseVASTTrackingEventType>()
    private val consumedProgressIndices = HashSet<Int>()
    private val lock = Any()

    init {
        progressUrls = progressTrackings.map { tracking ->
            tracking.urls
                .mapNotNull { url -> resolve(url) }
        }
        // Types not named in this when take their URLs from the ad.trackings entries whose event
        // matches.
        resolvedUrls = HouseVASTTrackingEventType.values().associateWithTo(HashMap()) { eventType ->
            when (eventType) {
                HouseVASTTrackingEventType.PROGRESS -> progressUrls.flatten()
                HouseVASTTrackingEventType.IMPRESSION ->
                    ad.impressions.mapNotNull(::resolve)
                HouseVASTTrackingEventType.CLICK ->
                    ad.clickTrackings.mapNotNull(::resolve)
                HouseVASTTrackingEventType.ERROR ->
                    ad.errors.mapNotNull(::resolve)
                HouseVASTTrackingEventType.ICON_CLICK ->
                    iconClickUrls.mapNotNull(::resolve)
                else ->
                    ad.trackings
                        .filter { it.event == eventType }
                        .mapNotNull { resolve(it.url) }
            }
        }
    }

    /**
     * Consumes ERROR, so a second call returns an empty list. With errorCode 303, both
     * "[ERRORCODE]" and "%5bERRORCODE%5d" in a URL become "303".
     */
    fun errorUrls(errorCode: Int): List<String> {
        val code = errorCode.toString()
        return tryConsume(HouseVASTTrackingEventType.ERROR).map { url ->
            url.replace(ERROR_CODE_MACRO, code)
                .replace(ENCODED_ERROR_CODE_REGEX, code)
        }
    }

    // Single-fire events and progress indices return their URLs only on the first call.
    fun tryConsume(type: HouseVASTTrackingEventType, progressIndex: Int? = null): List<String> {
        if (type == HouseVASTTrackingEventType.PROGRESS) {
            // A missing or out-of-range index returns nothing and marks nothing as consumed.
            val index = progressIndex ?: return emptyList()
            val urls = progressUrls.getOrNull(index) ?: return emptyList()
            synchronized(lock) {
                return if (consumedProgressIndices.add(index)) urls else emptyList()
            }
        }

        val urls = resolvedUrls[type].orEmpty()
        // Cumulative types skip the lock and return the same URLs on every call.
        if (fireMode(type) == HouseVASTFireMode.CUMULATIVE) return urls
        synchronized(lock) {
            return if (consumedTypes.add(type)) urls else emptyList()
        }
    }

    companion object {
        private val WHITESPACE_REGEX = Regex("\\s")
        private val ENCODED_ERROR_CODE_REGEX = Regex("%5BERRORCODE%5D", RegexOption.IGNORE_CASE)
        const val ERROR_CODE_MACRO = "[ERRORCODE]"

        /**
         * This when has no else, so adding a constant to HouseVASTTrackingEventType breaks
         * compilation here until the new constant is classified.
         */
        fun fireMode(type: HouseVASTTrackingEventType): HouseVASTFireMode = when (type) {
            HouseVASTTrackingEventType.MUTE,
            HouseVASTTrackingEventType.UNMUTE,
            HouseVASTTrackingEventType.PAUSE,
            HouseVASTTrackingEventType.RESUME -> HouseVASTFireMode.CUMULATIVE

            HouseVASTTrackingEventType.IMPRESSION,
            HouseVASTTrackingEventType.CREATIVE_VIEW,
            HouseVASTTrackingEventType.START,
            HouseVASTTrackingEventType.FIRST_QUARTILE,
            HouseVASTTrackingEventType.MIDPOINT,
            HouseVASTTrackingEventType.THIRD_QUARTILE,
            HouseVASTTrackingEventType.COMPLETE,
            HouseVASTTrackingEventType.CLICK,
            HouseVASTTrackingEventType.ICON_CLICK,
            HouseVASTTrackingEventType.PROGRESS,
            HouseVASTTrackingEventType.ERROR -> HouseVASTFireMode.SINGLE
        }

        fun resolve(rawUrl: String): String? {
            // All whitespace, including interior tabs and newlines, is stripped first. A null from
            // VastUrls.sentUrlString makes the callers drop the URL.
            val whitespaceTrimmed = WHITESPACE_REGEX.replace(rawUrl, "")
            return VastUrls.sentUrlString(VastUrls.normalizedTrackingURLString(whitespaceTrimmed))
        }
    }
}
