/*
 * Builds reward-format ad requests and passes each one to an SSCoreAdRequesting implementation,
 * then reports the JSON outcome through either a callback or a Completable. All four
 * requestRewardedAd overloads end in the callback version that takes contentUrl. That version
 * merges the two age signals, sets the builder fields and converts the raw (result, error) pair
 * into exactly one of data or error. The Completable overloads wrap that callback and turn the
 * pair into a Result. defaultInstance wires a REWARD-format AdClient from an Android Context, and
 * cancelRequest is forwarded to that same adRequesting object.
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
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManaging
import org.json.JSONObject

/**
 * リワード広告クライアント。
 */
class SSCoreRewardedAdClient(
    private val adRequesting: SSCoreAdRequesting,
    private val logger: SSCoreLogger?
) {

    /**
     * ロガーなしでインスタンスを初期化する。
     * @property[adRequesting] リワード広告 API へのリクエストを実行するインターフェイスの実装
     */
    constructor(adRequesting: SSCoreAdRequesting) : this(adRequesting, null)

    /**
     * リワード広告 API へのリクエスト実行を試みる。
     *
     * @property[placementId] リワード広告枠を示す広告枠ID
     * @property[sdkVersion] アダプタの SDK や広告フォーマットのバージョン
     * @property[noRtb] リクエストを RTB なしで行う場合は`true`
     * @property[childDirected] 年齢状況（[SSCoreChildDirected]）
     * @property[underAgeOfConsent] 未成年同意判定結果（childDirected と OR 結合して年齢状況を決める）
     * @property[adapterParams] リクエストに含める任意のキーのパラメータを指定した`Map`
     * @property[contentUrl] コンテンツURL。512 UTF-16 code unit を超える場合はリクエスト時に
     *   `atp` を付与しない（URLは改変しない）。あわせてデバッグログを出す
     * @property[callback] リクエスト結果を通知する関数
     */
    fun requestRewardedAd(
        placementId: String,
        sdkVersion: String,
        noRtb: Boolean,
        childDirected: SSCoreChildDirected,
        underAgeOfConsent: SSCoreUnderAgeOfConsent,
        adapterParams: Map<String, Any?>? = null,
        contentUrl: String?,
        callback: (JSONObject?, Throwable?) -> Unit
    ) {
        // A new builder is made on every call, so no request state is shared between calls; the
        // schedule count is always the fixed value 99, and only noRtb comes from the caller here.
        val builder = SSCoreAdRequest.Builder(placementId, sdkVersion)
            .withScheduleCount(99)
            .withNoRTB(noRtb)

        // Either signal is enough to mark the request child-directed. For example, childDirected
        // NO with CHILD_APPROPRIATE gives YES, and NO with any other underAgeOfConsent value gives
        // NO.
        val childDirectedAll = if (
            childDirected == SSCoreChildDirected.YES ||
            underAgeOfConsent == SSCoreUnderAgeOfConsent.CHILD_APPROPRIATE
        )
            SSCoreChildDirected.YES
        else
            SSCoreChildDirected.NO
        builder.withChildDirected(childDirectedAll)
        builder.withAdapterParams(adapterParams as Map<String, Any>?)
        // This check only writes a debug log through the optional logger; contentUrl is still
        // passed to the builder unchanged on the next line, whether it is null, short or too long.
        if (SSCoreAdRequest.validateContentUrl(contentUrl) is SSCoreAdRequest.ContentUrlValidation.ExceededMaxLength) {
            logger?.debug(
                "contentUrl exceeds CONTENT_URL_MAX_LENGTH (512 UTF-16 code units); atp is omitted"
            )
        }
        builder.withContentUrl(contentUrl)

        // An error takes precedence even when a result is also present. When both are null, the
        // caller gets an SSCoreRewardedAdClientException with message "No data" and code 1, so the
        // callback always receives exactly one non-null argument.
        adRequesting.requestAd(builder) { result, throws ->
            if (throws != null) {
                callback(null, throws)
            } else if (result != null) {
                callback(result, null)
            } else {
                callback(null, SSCoreRewardedAdClientException("No data", 1))
            }
        }
    }

    /**
     * コンテンツURLなしでリワード広告 API へのリクエスト実行を試みる。
     */
    @JvmOverloads
    fun requestRewardedAd(
        placementId: String,
        sdkVersion: String,
        noRtb: Boolean,
        childDirected: SSCoreChildDirected,
        underAgeOfConsent: SSCoreUnderAgeOfConsent,
        adapterParams: Map<String, Any?>? = null,
        callback: (JSONObject?, Throwable?) -> Unit
    ) {
        // Passes null as contentUrl, so no length check is logged; the trailing callback selects
        // the callback-based overload.
        requestRewardedAd(placementId, sdkVersion, noRtb, childDirected, underAgeOfConsent, adapterParams, null, callback)
    }

    /**
     * コンテンツURLなしでリクエスト実行を試み、結果を [Completable] に通知する。
     */
    fun requestRewardedAd(
        placementId: String,
        sdkVersion: String,
        noRtb: Boolean,
        childDirected: SSCoreChildDirected,
        underAgeOfConsent: SSCoreUnderAgeOfConsent,
        adapterParams: Map<String, Any?>? = null,
        completable: Completable? = null
    ) {
        // Because completable is typed Completable?, this null contentUrl call resolves to the
        // Completable overload that takes contentUrl, not to the callback one.
        requestRewardedAd(placementId, sdkVersion, noRtb, childDirected, underAgeOfConsent, adapterParams, null, completable)
    }

    /**
     * リクエスト実行を試み、結果を [Completable] に通知する。
     */
    fun requestRewardedAd(
        placementId: String,
        sdkVersion: String,
        noRtb: Boolean,
        childDirected: SSCoreChildDirected,
        underAgeOfConsent: SSCoreUnderAgeOfConsent,
        adapterParams: Map<String, Any?>? = null,
        contentUrl: String?,
        completable: Completable? = null
    ) {
        // The trailing lambda routes through the callback overload. When completable is null the
        // request is still sent, but its outcome is dropped.
        requestRewardedAd(
            placementId,
            sdkVersion,
            noRtb,
            childDirected,
            underAgeOfConsent,
            adapterParams,
            contentUrl
        ) { result, throws ->
            if (throws != null) {
                completable?.onComplete(Result.failure(throws))
            } else if (result != null) {
                completable?.onComplete(Result.success(result))
            } else {
                completable?.onComplete(Result.failure(SSCoreRewardedAdClientException("No data", 1)))
            }
        }
    }

    /**
     * リクエストをキャンセルする。
     */
    fun cancelRequest() {
        // Cancellation is fully delegated, so it affects whatever request the adRequesting
        // implementation is currently tracking.
        adRequesting.cancelRequest()
    }

    /**
     * Declared as a fun interface so that Kotlin and Java callers can pass a lambda instead of an
     * object.
     */
    fun interface Completable {
        fun onComplete(result: Result<JSONObject, Throwable>)
    }

    companion object {
        /**
         * デフォルトの実装を持つインスタンスを取得する。
         * @param context Android [Context]
         * @param adServerDomain 広告サーバのドメイン
         * @param adRequestValidation リクエストのバリデーション
         * @param userConsentManaging 個人情報同意設定
         * @param adhocPlacementResolving contextual 広告枠情報
         * @param logger ロガー
         * @return デフォルトの実装を持つ [SSCoreRewardedAdClient] のインスタンス
         */
        @JvmStatic
        @JvmOverloads
        fun defaultInstance(
            context: Context,
            adServerDomain: SSCoreAdServerDomain,
            adRequestValidation: SSCoreAdRequestValidation,
            userConsentManaging: SSCoreUserConsentManaging? = null,
            adhocPlacementResolving: SSCoreAdhocPlacementResolving? = null,
            logger: SSCoreLogger? = null
        ): SSCoreRewardedAdClient {
            // The HTTP client is obtained each time defaultInstance is called and is owned by the
            // AdClient built below.
            val httpClient: SSCoreHttpClient = SSCoreHttp.newClient()
            // The consent manager, ad-hoc placement resolver and logger may each be null; the same
            // logger is given to both the AdClient and the returned wrapper.
            val client = AdClient(
                serverDomain = adServerDomain,
                format = AdFormat.REWARD,
                deviceProvider = SSCoreDeviceProvider(context),
                appInfoProvider = SSCoreAppInfoProvider(context),
                adIdProvider = SSCoreAdIdProvider(SSCoreAdInfoLoader.getInstance(context)),
                requestValidation = adRequestValidation,
                httpClient = httpClient,
                userConsentManager = userConsentManaging,
                logger = logger,
                adhocPlacementResolver = adhocPlacementResolving
            )
            return SSCoreRewardedAdClient(client, logger)
        }
    }
}
