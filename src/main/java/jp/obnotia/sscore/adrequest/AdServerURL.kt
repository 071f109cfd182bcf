/*
 * Collects the request's fields into an ordered map under their query names. It adds the app and
 * device groups only when present, skips null values, and appends the rest to the domain and the
 * format's path. Any failure along the way gives null instead of a URL.
 */
package jp.obnotia.sscore.adrequest

import android.net.Uri
import java.net.URI
import java.net.URL
import org.json.JSONObject

/** The ad server's URL for one request: the format's path on the domain, the request in the query. */
class AdServerURL private constructor(val url: URL) {

    companion object {
        /** Null when the domain makes no URL or the request names no placement. */
        @JvmStatic
        fun create(domain: SSCoreAdServerDomain, request: SSCoreAdRequest, format: AdFormat): AdServerURL? {
            // A blank placement id gives no URL at all.
            if (request.placementID.isBlank()) return null
            val origin = if ("://" in domain.value) domain.value else "https://${domain.value}"
            // A linked map keeps the keys in insertion order, so the query lists them in this
            // order.
            val query = linkedMapOf<String, Any?>(
                "placement_id" to request.placementID,
                "sdk_version" to request.sdkVersion,
                "schedule_count" to request.scheduleCount,
                "mraid" to if (request.isMraidEnabled) 1 else 0,
                "ad_id" to request.adId,
                "consent" to request.consentStatus.name.lowercase(),
                "child_directed" to when (request.childDirected) {
                    SSCoreChildDirected.YES -> 1
                    SSCoreChildDirected.NO -> 0
                    // Unknown sets null, and the key is then left out of the query.
                    SSCoreChildDirected.UNKNOWN -> null
                },
                "no_rtb" to request.noRTB?.let { if (it) 1 else 0 },
                "labels" to request.labelTargeting.takeIf { it.isNotEmpty() }?.let { JSONObject(it) },
                "header_bidding" to request.headerBiddingParams.takeIf { it.isNotEmpty() }?.let { JSONObject(it) },
                "adapter_params" to request.adapterParams?.let { JSONObject(it) },
                "error_schedule_ids" to request.errorScheduleIDs.takeIf { it.isNotEmpty() }?.joinToString(","),
                "location" to request.location,
                "atp" to request.contentUrl,
            )
            // The app group is added only when the request carries app info.
            request.appInfo?.let {
                query += mapOf("app_id" to it.appId, "app_name" to it.appName, "app_version" to it.appVersion, "app_build" to it.buildNumber)
            }
            // Device fields follow the app ones; orientation is unwrapped from its Optional, so an
            // empty one is skipped.
            request.device?.let {
                query += mapOf(
                    "network" to it.networkType, "language" to it.language, "locale" to it.locale, "time_zone" to it.timeZone,
                    "screen_width" to it.screenWidthInDp, "screen_height" to it.screenHeightInDp, "density" to it.density,
                    "orientation" to it.orientation.maybe(), "model" to it.modelName, "manufacturer" to it.manufacturer,
                    "brand" to it.brand, "os" to it.os, "os_version" to it.osVersion, "api_level" to it.apiLevel,
                    "carrier" to it.carrierNumber, "carrier_name" to it.carrierName, "country" to it.isoCountryCode,
                    "architecture" to it.architecture, "bitness" to it.bitness,
                )
            }
            val uri = Uri.parse(origin + format.path).buildUpon()
            // Null values are dropped; the rest go in as text, maps as JSON text, with the
            // encoding done by appendQueryParameter.
            query.forEach { (key, value) -> if (value != null) uri.appendQueryParameter(key, value.toString()) }
            return try {
                // A string that URI or URL rejects ends in the catch below and gives null.
                AdServerURL(URI(uri.build().toString()).toURL())
            } catch (e: Exception) {
                null
            }
        }
    }
}
