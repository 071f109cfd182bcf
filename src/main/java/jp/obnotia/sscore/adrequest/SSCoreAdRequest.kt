/*
 * Holds the parameters of one ad request as read-only values, built only through the nested
 * Builder because the constructor is private. The Builder starts every optional field at a
 * default, lets chained with* calls override them, and normalizes input on the way in: the
 * schedule count is raised to at least 1, and the maps and lists are copied. The content URL goes
 * through the companion's validateContentUrl, so only a trimmed, non-blank URL within the length
 * limit reaches the built request. toString lists every field for logging.
 */
package jp.obnotia.sscore.adrequest

import jp.obnotia.sscore.device.SSCoreAppInfo
import jp.obnotia.sscore.device.SSCoreDevice
import jp.obnotia.sscore.userconsent.SSCoreUserConsentStatus

import kotlin.math.max

/**
 * Private, so build() is the only place that creates instances, and every field has passed the
 * Builder's normalization.
 */
class SSCoreAdRequest private constructor(

    val placementID: String,

    val sdkVersion: String,

    val scheduleCount: Int,

    val appInfo: SSCoreAppInfo?,

    val device: SSCoreDevice?,

    val isMraidEnabled: Boolean,

    val headerBiddingParams: Map<String, String>,

    val labelTargeting: Map<String, String>,

    val childDirected: SSCoreChildDirected,

    val consentStatus: SSCoreUserConsentStatus,

    val adId: String?,

    val errorScheduleIDs: List<String>,

    val location: SSCoreLocation?,

    val noRTB: Boolean?,

    val adapterParams: Map<String, Any>?,

    val contentUrl: String?,

) {

    /**
     * Result of validateContentUrl: only Valid carries text, and Empty covers null, empty and
     * whitespace-only input alike.
     */
    sealed class ContentUrlValidation {
        data class Valid(val value: String) : ContentUrlValidation()
        object Empty : ContentUrlValidation()
        object ExceededMaxLength : ContentUrlValidation()
    }

    /**
     * placementId and sdkVersion are required; every other field keeps its default until a with*
     * call replaces it, and a later call overrides an earlier one.
     */
    class Builder(

        private val placementId: String,

        private val sdkVersion: String

    ) {

        private var scheduleCount: Int = 1

        private var appInfo: SSCoreAppInfo? = null

        private var device: SSCoreDevice? = null

        private var mraidEnabled: Boolean = false

        private var headerBiddingParams: Map<String, String> = emptyMap()

        private var labelTargeting: Map<String, String> = emptyMap()

        private var childDirected: SSCoreChildDirected = SSCoreChildDirected.UNKNOWN

        private var consentStatus: SSCoreUserConsentStatus = SSCoreUserConsentStatus.UNKNOWN

        private var adId: String? = null

        private var errorScheduleIds: List<String> = emptyList()

        private var location: SSCoreLocation? = null

        private var noRtb: Boolean? = null

        private var adapterParams: Map<String, Any>? = null

        private var contentUrl: String? = null

        fun withScheduleCount(scheduleCount: Int): Builder {
            // Clamps to a minimum of 1, so 0 or -3 are stored as 1 while 5 stays 5.
            this.scheduleCount = max(scheduleCount, 1)
            return this
        }

        fun withAppInfo(appInfo: SSCoreAppInfo?): Builder {
            this.appInfo = appInfo
            return this
        }

        fun withDevice(device: SSCoreDevice?): Builder {
            this.device = device
            return this
        }

        fun withMraidEnabled(mraidEnabled: Boolean): Builder {
            this.mraidEnabled = mraidEnabled
            return this
        }

        fun withHeaderBiddingParams(headerBiddingParams: Map<String, String>): Builder {
            // Copies the map, so the caller changing its own map afterwards does not alter this
            // builder or the requests it builds.
            this.headerBiddingParams = headerBiddingParams.toMap()
            return this
        }

        fun withLabelTargeting(labelTargeting: Map<String, String>): Builder {
            this.labelTargeting = labelTargeting.toMap()
            return this
        }

        fun withChildDirected(childDirected: SSCoreChildDirected): Builder {
            this.childDirected = childDirected
            return this
        }

        fun withConsentStatus(consentStatus: SSCoreUserConsentStatus): Builder {
            this.consentStatus = consentStatus
            return this
        }

        fun withAdId(adId: String?): Builder {
            this.adId = adId
            return this
        }

        fun withErrorScheduleIDs(errorScheduleIds: List<String>): Builder {
            this.errorScheduleIds = errorScheduleIds.toList()
            return this
        }

        fun withLocation(location: SSCoreLocation?): Builder {
            this.location = location
            return this
        }

        fun withNoRTB(noRtb: Boolean?): Builder {
            this.noRtb = noRtb
            return this
        }

        fun withAdapterParams(adapterParams: Map<String, Any>?): Builder {
            // A null argument stays null here, unlike the header-bidding and label maps, which
            // default to empty.
            this.adapterParams = adapterParams?.toMap()
            return this
        }

        fun withContentUrl(contentUrl: String?): Builder {
            val validation = validateContentUrl(contentUrl)
            this.contentUrl = (validation as? SSCoreAdRequest.ContentUrlValidation.Valid)?.value
            return this
        }

        /**
         * Reads the builder's current state on each call, so the builder can be adjusted and built
         * again.
         */
        fun build(): SSCoreAdRequest =
            SSCoreAdRequest(
                placementID = placementId,
                sdkVersion = sdkVersion,
                scheduleCount = scheduleCount,
                appInfo = appInfo,
                device = device,
                isMraidEnabled = mraidEnabled,
                headerBiddingParams = headerBiddingParams,
                labelTargeting = labelTargeting,
                childDirected = childDirected,
                consentStatus = consentStatus,
                adId = adId,
                errorScheduleIDs = errorScheduleIds,
                location = location,
                adapterParams = adapterParams,
                noRTB = noRtb,
                contentUrl = contentUrl,
            )

    }

    /**
     * trimIndent removes the common leading indentation of the raw string.
     */
    override fun toString(): String = """
        ${SSCoreAdRequest::class.simpleName} {
            placementID: $placementID,
            sdkVersion: $sdkVersion,
            scheduleCount: $scheduleCount,
            appInfo: ${appInfo ?: ""},
            device: ${device ?: ""},
            isMraidEnabled: $isMraidEnabled,
            headerBiddingParams: $headerBiddingParams,
            labelTargeting: $labelTargeting,
            childDirected: $childDirected,
            consentStatus: $consentStatus,
            adId: $adId,
            errorScheduleIDs: $errorScheduleIDs,
            location: ${location ?: ""},
            noRTB: $noRTB,
            adapterParams: $adapterParams,
            contentUrl: $contentUrl,
        }
        """.trimIndent()

    companion object {

        // Compared against String.length, so the limit counts UTF-16 code units, not bytes or code
        // points.
        const val CONTENT_URL_MAX_LENGTH: Int = 512

        @JvmStatic
        fun validateContentUrl(raw: String?): ContentUrlValidation {
            // A null input returns Empty at once; otherwise trimming happens before both checks,
            // so whitespace-only input counts as empty and surrounding spaces do not count toward
            // the limit.
            val trimmed = raw?.trim() ?: return ContentUrlValidation.Empty
            return when {
                trimmed.isEmpty() -> ContentUrlValidation.Empty
                // Strictly greater than: a trimmed length of exactly 512 is Valid, and 513 is
                // rejected.
                trimmed.length > CONTENT_URL_MAX_LENGTH -> ContentUrlValidation.ExceededMaxLength
                else -> ContentUrlValidation.Valid(trimmed)
            }
        }

    }

}
