/*
 * Builds and sends an ad request: requestAd fills one SSCoreAdRequest.Builder with the advertising
 * id, device info, app info and consent status through a chain of Sequencer steps, each ending in
 * completable.onComplete. The validation step builds the request and hands it on, and
 * buildAndSendAdRequest turns it into either an ad-hoc placement URL or the standard ad server URL
 * before issuing a GET through httpClient. The response is parsed as JSON and given to the
 * caller's callback as (json, null) or (null, error). Errors found before the HTTP call are
 * delivered on the main thread, while the HTTP outcome is reported on whatever thread httpClient
 * calls back on.
 */
package jp.obnotia.sscore.adrequest

import android.os.Handler
import android.os.Looper
import jp.obnotia.sscore.adid.SSCoreAdId
import jp.obnotia.sscore.adid.SSCoreAdIdProvidable
import jp.obnotia.sscore.device.SSCoreAppInfo
import jp.obnotia.sscore.device.SSCoreAppInfoProvidable
import jp.obnotia.sscore.device.SSCoreDevice
import jp.obnotia.sscore.device.SSCoreDeviceProvidable
import jp.obnotia.sscore.http.SSCoreHttpClient
import jp.obnotia.sscore.http.SSCoreHttpRequest
import jp.obnotia.sscore.http.SSCoreHttpResponse
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.sequence.Completable
import jp.obnotia.sscore.sequence.Sequencer
import jp.obnotia.sscore.type.Optional
import jp.obnotia.sscore.type.Result
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManaging
import jp.obnotia.sscore.userconsent.SSCoreUserConsentStatus
import org.json.JSONObject

/**
 *広告サーバに広告リクエストするAdClient クラスです。[SSCoreAdRequest] から URL を作成しリクエストを行います。
 *
 */
class AdClient(
    private val serverDomain: SSCoreAdServerDomain,
    private val format: AdFormat,
    private val deviceProvider: SSCoreDeviceProvidable,
    private val appInfoProvider: SSCoreAppInfoProvidable,
    private val adIdProvider: SSCoreAdIdProvidable,
    private val requestValidation: SSCoreAdRequestValidation,
    private val httpClient: SSCoreHttpClient,
    private val userConsentManager: SSCoreUserConsentManaging? = null,
    private val logger: SSCoreLogger? = null,
    private val adhocPlacementResolver: SSCoreAdhocPlacementResolving? = null
) : SSCoreAdRequesting {

    /**
     * 広告ID、デバイス情報、アプリ情報、コンセント状態の取得など、非同期で処理を行った後に広告サーバに
     * リクエストするための [SSCoreAdRequest] のビルダを生成し、それをもとに広告リクエストを行います。
     *
     * @param builder リクエストのビルダ。
     * @param callback リクエスト完了時に呼び出されるコールバック。
     */
    override fun requestAd(
        builder: SSCoreAdRequest.Builder,
        callback: (JSONObject?, Throwable?) -> Unit
    ) {
        // Stays null when there is no consent manager; otherwise it holds the area answer, which
        // later decides whether the ad-hoc URL may be used.
        var targetAreaConsentState: Boolean? = null
        Sequencer { completable ->
            requestAdId(builder, completable)
        }.then { _, completable ->
            requestDeviceInfo(builder, completable)
        }.then { _, completable ->
            requestAppInfo(builder, completable)
        }.then { _, completable ->
            userConsentManager?.let { manager ->
                manager.shouldRequestConsent(object: SSCoreUserConsentManaging.Completable {
                    override fun onComplete(isArea: Boolean) {
                        // Kept for buildAndSendAdRequest; this step completes successfully
                        // whichever answer comes back.
                        targetAreaConsentState = isArea
                        // 同意取得の対象地域では DENIED、それ以外は UNKNOWN とする
                        val consentStatus = if (isArea) {
                            SSCoreUserConsentStatus.DENIED
                        } else {
                            SSCoreUserConsentStatus.UNKNOWN
                        }
                        builder.withConsentStatus(consentStatus)
                        completable.onComplete(Result.success())
                    }
                })
            } ?: run {
                // Without a consent manager the builder keeps its existing consent status and the
                // chain moves on.
                completable.onComplete(Result.success())
            }
        }.then { _, completable ->
            validateRequest(builder, completable)
        }.run { result ->
            buildAndSendAdRequest(targetAreaConsentState, result, callback)
        }
    }

    /**
     * リクエストをキャンセルします。
     */
    override fun cancelRequest() {
        // Only the HTTP call is cancelled here; this method does not touch the gathering steps in
        // requestAd.
        httpClient.cancel()
    }

    private fun requestAdId(
        builder: SSCoreAdRequest.Builder,
        completable: Completable
    ) {
        // Once getAdInfo answers, applyAdId reads the id from the provider itself.
        adIdProvider.getAdInfo { error ->
            applyAdId(builder, completable, error)
        }
    }

    private fun requestDeviceInfo(
        builder: SSCoreAdRequest.Builder,
        completable: Completable
    ) {
        deviceProvider.provideDevice { result ->
            applyDevice(builder, completable, result)
        }
    }

    private fun requestAppInfo(
        builder: SSCoreAdRequest.Builder,
        completable: Completable
    ) {
        appInfoProvider.provideAppInfo { result ->
            applyAppInfo(builder, completable, result)
        }
    }

    private fun validateRequest(
        builder: SSCoreAdRequest.Builder,
        completable: Completable
    ) {
        // Building here means the request reflects everything the earlier steps put into the
        // builder; a validation failure ends the chain with that error.
        val request = builder.build()
        requestValidation.validate(request)
            .onSuccess {
                completable.onComplete(Result.success(request))
            }
            .onFailure {
                completable.onComplete(Result.failure(it))
            }
    }

    /**
     * Turns the chain's result into a GET, reporting any early failure once through callback on
     * the main thread and returning without sending.
     */
    private fun buildAndSendAdRequest(
        targetAreaConsentState: Boolean?,
        result: Result<*, *>,
        callback: (JSONObject?, Throwable?) -> Unit
    ) {
        if (result.isSuccess().not()) {
            runOnMainThread {
                callback(null, result.error.forced() as Throwable)
            }
            return
        }
        // A successful result whose data is not an SSCoreAdRequest is reported as UNKNOWN_ERROR
        // instead of throwing.
        val request = result.data.forced() as? SSCoreAdRequest
        if (request == null) {
            runOnMainThread {
                callback(
                    null,
                    SSCoreAdRequestError.ErrorCode.UNKNOWN_ERROR.toException(
                        "Sequencer returned unexpected data type."
                    )
                )
            }
            return
        }
        logger?.debug("Ad request parameter: $request")
        // The ad-hoc URL is used only when the consent manager reported the target area (true, not
        // null), a resolver exists and it opts in for this placement; with no consent manager the
        // state is null, so the standard URL is always used.
        val urlString = if (targetAreaConsentState == true
            && adhocPlacementResolver != null
            && adhocPlacementResolver.useAdhoc(request.placementID)) {
            adhocPlacementResolver.adhocURL(request.placementID)?.toString()
        } else {
            AdServerURL.create(serverDomain, request, format)?.url?.toString()
        }
        // Either URL source may yield null, and both cases end in INVALID_SERVER_URL.
        if (urlString == null) {
            runOnMainThread {
                callback(null, SSCoreAdRequestError.ErrorCode.INVALID_SERVER_URL.toException())
            }
            return
        }
        logger?.debug("Ad request URL: $urlString")
        val httpRequest = SSCoreHttpRequest.Builder(
            path = urlString
        ).withMethod(
            method = SSCoreHttpRequest.Method.GET
        ).build()
        httpClient.request(
            request = httpRequest
        ) { httpResult ->
            handleHttpResponse(callback, httpResult)
        }
    }

    private fun applyDevice(
        builder: SSCoreAdRequest.Builder,
        completable: Completable,
        result: Result<*, *>
    ) {
        // Device data is used when present, without checking the success flag; the step always
        // succeeds, so a missing device does not stop the request.
        if (result.data.isPresent()) {
            builder.withDevice(result.data.forced() as SSCoreDevice)
        }
        completable.onComplete(Result.success())
    }

    private fun applyAppInfo(
        builder: SSCoreAdRequest.Builder,
        completable: Completable,
        result: Result<*, *>
    ) {
        // Unlike applyDevice, this checks the success flag; a failed lookup just leaves the app
        // info out.
        if (result.isSuccess()) {
            builder.withAppInfo(result.data.forced() as SSCoreAppInfo)
        }
        completable.onComplete(Result.success())
    }

    private fun applyAdId(
        builder: SSCoreAdRequest.Builder,
        completable: Completable,
        error: Exception?
    ) {
        val adId: Optional<SSCoreAdId> = adIdProvider.adId()
        // With no id, the request goes out without one and the chain still continues.
        if (adId.isPresent()) {
            builder.withAdId(adId.forced().value)
        }
        completable.onComplete(Result.success())
    }

    private fun handleHttpResponse(
        callback: (JSONObject?, Throwable?) -> Unit,
        result: Result<*, *>
    ) {
        if (result.isSuccess().not()) {
            // Every HTTP failure maps to HTTP_ERROR, and the underlying error is not passed to the
            // caller.
            callback(null, SSCoreAdRequestError.ErrorCode.HTTP_ERROR.toException())
            return
        }
        // runCatching catches any exception thrown while unwrapping the response, reading its JSON
        // or casting it to JSONObject, and each of these becomes NO_RESPONSE_DATA below.
        val json = runCatching { (result.data.unwrap() as SSCoreHttpResponse).readJson().unwrap() as JSONObject }
        val error = json.exceptionOrNull()
        if (error == null) {
            // Called directly rather than through runOnMainThread, so it runs on httpClient's
            // callback thread.
            callback(json.getOrThrow(), null)
        } else {
            callback(null, SSCoreAdRequestError.ErrorCode.NO_RESPONSE_DATA.toException("No response data."))
        }
    }

    companion object {
        /**
         * 引数で指定した処理を UI スレッドで実行します。
         *
         * @param block 実行する処理。
         */
        private fun runOnMainThread(block: () -> Unit) {
            // On the main thread the block runs immediately; otherwise it is posted to the main
            // looper and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                block()
            } else {
                Handler(Looper.getMainLooper()).post(block)
            }
        }
    }
}
