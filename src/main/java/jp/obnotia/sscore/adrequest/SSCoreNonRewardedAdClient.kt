/*
 * Requests a non-rewarded ad through an SSCoreAdRequesting and reports a single Result to an
 * optional Completable. Each request call turns its arguments into an SSCoreAdRequest.Builder and
 * passes that builder to requestAd. The JSONObject-or-Throwable callback is then folded into one
 * Result, with the error taking priority over the data. defaultInstance wires a concrete AdClient
 * for the NON_REWARD format from an Android Context. cancelRequest only forwards to the same
 * requesting object.
 */
package jp.obnotia.sscore.adrequest

import android.content.Context

import jp.obnotia.sscore.adid.SSCoreAdIdProvider
import jp.obnotia.sscore.adid.SSCoreAdInfoLoader
import jp.obnotia.sscore.device.SSCoreAppInfoProvider
import jp.obnotia.sscore.device.SSCoreDeviceProvider
import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpClient
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.type.Result

import org.json.JSONObject

class SSCoreNonRewardedAdClient {

    private val requesting: SSCoreAdRequesting

    private val logger: SSCoreLogger?

    constructor(requesting: SSCoreAdRequesting) {
        // Without a logger, the over-long content URL notice is simply not written.
        this.requesting = requesting
        this.logger = null
    }

    constructor(requesting: SSCoreAdRequesting, logger: SSCoreLogger?) {
        this.requesting = requesting
        this.logger = logger
    }

    /**
     * contentUrl has no default, so callers of this overload must pass it, even as null; the
     * overload below covers calls that have no URL.
     */
    @JvmOverloads
    fun requestNonRewardedAd(
        placementId: String,
        sdkVersion: String,
        errorScheduleIds: List<String> = emptyList(),
        mraidEnabled: Boolean = false,
        headerBiddingParams: Map<String, String> = emptyMap(),
        labelTargeting: Map<String, String> = emptyMap(),
        childDirected: SSCoreChildDirected = SSCoreChildDirected.UNKNOWN,
        location: SSCoreLocation? = null,
        contentUrl: String?,
        completable: Completable? = null,
    ) {
        // Validates only to decide whether to log: withContentUrl checks the URL again and drops
        // any invalid value, and an empty URL is dropped without a log line.
        val validation = SSCoreAdRequest.validateContentUrl(contentUrl)
        if (validation is SSCoreAdRequest.ContentUrlValidation.ExceededMaxLength) {
            logger?.debug("contentUrl exceeds CONTENT_URL_MAX_LENGTH (512 UTF-16 code units); atp is omitted")
        }
        val builder = SSCoreAdRequest.Builder(placementId = placementId, sdkVersion = sdkVersion)
            .withErrorScheduleIDs(errorScheduleIds)
            .withMraidEnabled(mraidEnabled)
            .withHeaderBiddingParams(headerBiddingParams)
            .withLabelTargeting(labelTargeting)
            .withChildDirected(childDirected)
            .withLocation(location)
            .withContentUrl(contentUrl)
        // The Completable may be null, in which case the request is still sent but its outcome is
        // discarded.
        requesting.requestAd(builder) { data: JSONObject?, error: Throwable? ->
            if (error != null) {
                // Checked before data, so a callback that supplies both an error and data still
                // reports failure.
                completable?.onComplete(Result.failure(error))
                return@requestAd
            }
            if (data != null) {
                completable?.onComplete(Result.success(data))
                return@requestAd
            }
            // Neither data nor an error arrived; reported as a failure with code 1.
            completable?.onComplete(Result.failure(SSCoreNonRewardedAdClientException("No data", 1)))
        }
    }

    /**
     * Same as the overload above, with the content URL passed as null.
     */
    @JvmOverloads
    fun requestNonRewardedAd(
        placementId: String,
        sdkVersion: String,
        errorScheduleIds: List<String> = emptyList(),
        mraidEnabled: Boolean = false,
        headerBiddingParams: Map<String, String> = emptyMap(),
        labelTargeting: Map<String, String> = emptyMap(),
        childDirected: SSCoreChildDirected = SSCoreChildDirected.UNKNOWN,
        location: SSCoreLocation? = null,
        completable: Completable? = null,
    ) {
        requestNonRewardedAd(
            placementId,
            sdkVersion,
            errorScheduleIds,
            mraidEnabled,
            headerBiddingParams,
            labelTargeting,
            childDirected,
            location,
            null,
            completable,
        )
    }

    /**
     * Forwards to the requesting object; any effect on a Completable that is still waiting is
     * decided there.
     */
    fun cancelRequest() = requesting.cancelRequest()

    interface Completable {

        // Receives exactly one Result per request, from the branches in requestNonRewardedAd's
        // callback.
        fun onComplete(result: Result<JSONObject, Throwable>)

    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun defaultInstance(
            context: Context,
            domain: SSCoreAdServerDomain,
            validation: SSCoreAdRequestValidation,
            logger: SSCoreLogger? = null,
        ): SSCoreNonRewardedAdClient {
            // Each call to defaultInstance creates its own HTTP client.
            val httpClient: SSCoreHttpClient = SSCoreHttp.newClient()
            val client = AdClient(
                serverDomain = domain,
                format = AdFormat.NON_REWARD,
                deviceProvider = SSCoreDeviceProvider(context),
                appInfoProvider = SSCoreAppInfoProvider(context),
                adIdProvider = SSCoreAdIdProvider(SSCoreAdInfoLoader.getInstance(context)),
                requestValidation = validation,
                httpClient = httpClient,
                logger = logger,
            )
            // Passes the same logger to both the AdClient and this wrapper.
            return SSCoreNonRewardedAdClient(client, logger)
        }

    }

}
