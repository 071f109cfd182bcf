/*
 * Runs one rewarded-ad load. It checks reachability, asks the client for an ad response, and turns
 * each result into a prepared mediation adapter. It then tries those adapters one at a time until
 * one loads or none are left. Each load wraps the caller's callback in a once-only completion and
 * publishes it as currentCompletion. Every asynchronous step compares its own completion with that
 * field and with cancelled, so late callbacks from a cancelled, timed-out or superseded load are
 * dropped. Two timers run side by side: a request timeout over the whole load, and a mediation
 * timeout restarted for each adapter tried.
 */
package jp.obnotia.sscore.rewardedad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.obnotia.sscore.adrequest.SSCoreChildDirected;
import jp.obnotia.sscore.adrequest.SSCoreRewardedAdClient;
import jp.obnotia.sscore.device.SSCoreReachability;
import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.timer.SSCoreMainThreadTimer;
import jp.obnotia.sscore.timer.SSCoreTimerResumable;
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent;
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManaging;
import jp.obnotia.sscore.userconsent.SSCoreUserConsentStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public final class RewardedAdMediationLoader implements SSCoreRewardedAdMediationLoadable {
    /** The SDK's version, sent with each ad request. */
    public static final String SDK_VERSION = "1.0.0";

    /**
     * Set by cancelLoading and handleRequestTimeout and cleared at the start of each load. It is
     * volatile so checks made from callbacks see the latest value without taking the lock.
     */
    public volatile boolean cancelled;
    /** The running load's completion: what an earlier load hears after the loader is reused is ignored. */
    private volatile Function3 currentCompletion;
    public final SSCoreRewardedAdClient client;
    public final SSCoreReachability.Reachable reachability;
    public final SSCoreTimerResumable requestTimeoutTimer;
    public final SSCoreTimerResumable mediationTimeoutTimer;
    public final SSCoreRewardedAdAdapterFactory adapterFactory;
    public final SSCoreUserConsentManaging consentManaging;
    public final SSCoreRewardedAdMediationTimeout mediationTimeout;
    public final SSCoreLogger logger;
    /**
     * Taken by cancelLoading, handleRequestTimeout, the timeout scheduling in loadCurrentMediation
     * and the acceptance step in handleMediationResult. Because of this, a mediation timeout
     * cannot be scheduled after a cancel has already stopped the timers.
     */
    public final Object lock;

    public RewardedAdMediationLoader(SSCoreRewardedAdClient client, SSCoreReachability.Reachable reachability,
            SSCoreTimerResumable requestTimeoutTimer, SSCoreTimerResumable mediationTimeoutTimer,
            SSCoreRewardedAdAdapterFactory adapterFactory, SSCoreUserConsentManaging consentManaging,
            SSCoreRewardedAdMediationTimeout mediationTimeout, SSCoreLogger logger) {
        this.client = client;
        this.reachability = reachability;
        this.requestTimeoutTimer = requestTimeoutTimer;
        this.mediationTimeoutTimer = mediationTimeoutTimer;
        this.adapterFactory = adapterFactory;
        this.consentManaging = consentManaging;
        this.mediationTimeout = mediationTimeout;
        this.logger = logger;
        this.lock = new Object();
    }

    /**
     * Gives each of the two timeouts its own SSCoreMainThreadTimer instance, so the request and
     * mediation timeouts are scheduled and cancelled independently.
     */
    public RewardedAdMediationLoader(SSCoreRewardedAdClient client, SSCoreReachability.Reachable reachability,
            SSCoreRewardedAdAdapterFactory adapterFactory, SSCoreUserConsentManaging consentManaging,
            SSCoreRewardedAdMediationTimeout mediationTimeout, SSCoreLogger logger) {
        this(client, reachability, new SSCoreMainThreadTimer(), new SSCoreMainThreadTimer(), adapterFactory,
                consentManaging, mediationTimeout, logger);
    }

    @Override
    public void loadRewardedAd(final String placementID, String appId, final boolean isTestMode, boolean isCreative,
            final SSCoreChildDirected childDirected, final SSCoreUnderAgeOfConsent underAgeOfConsent,
            Map<String, ? extends Object> aditems, String forceAdKey, boolean forceAd,
            SSCoreRewardedAdRequestTimeout requestTimeout, final SSCoreRewardedAdMediationProgress progress,
            final Function3<? super SSCoreRewardedAdMediationList, ? super String, ? super SSCoreRewardedAdError, Unit> callback) {
        // loader は再利用され得るため、ロードごとに cancelled をリセットする
        this.cancelled = false;

        SSCoreReachability.Reachable reachability = this.reachability;
        // A null reachability skips this check. An unreachable network fails at once with
        // NO_NETWORK, before any timer starts or currentCompletion is replaced.
        if (reachability != null && !reachability.isReachable()) {
            callback.invoke(null, null, new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.NO_NETWORK));
            return;
        }

        // Each load gets its own flag. Whichever of the request timeout, a response error or the
        // mediation chain reports first reaches the caller, and later reports are swallowed.
        final AtomicBoolean completeOnce = new AtomicBoolean(false);
        final class CompleteOnce extends Lambda implements Function3 {
            CompleteOnce() {
                super(3);
            }

            public final void invoke(SSCoreRewardedAdMediationList list, String id, SSCoreRewardedAdError error) {
                if (completeOnce.compareAndSet(false, true)) {
                    callback.invoke(list, id, error);
                }
            }

            @Override
            public Object invoke(Object list, Object id, Object error) {
                invoke((SSCoreRewardedAdMediationList) list, (String) id, (SSCoreRewardedAdError) error);
                return Unit.INSTANCE;
            }
        }
        final Function3 complete = new CompleteOnce();
        // Published before the timer and request start, so that their callbacks compare against
        // this load's completion and not an older one.
        this.currentCompletion = complete;

        // cancelAndSchedule replaces any request timeout left over from a previous load. This
        // timer spans the whole load, from the request until a mediation is accepted.
        this.requestTimeoutTimer.cancelAndSchedule(requestTimeout.getTimeInMilliseconds(),
                new RequestTimeoutTask(this, complete, (byte) 18));

        final class AdResponseHandler extends Lambda implements Function2 {
            AdResponseHandler() {
                super(2);
            }

            public final void invoke(JSONObject dict, Throwable error) {
                handleAdResponse(dict, error, placementID, isTestMode, childDirected, underAgeOfConsent, progress,
                        complete);
            }

            @Override
            public Object invoke(Object dict, Object error) {
                invoke((JSONObject) dict, (Throwable) error);
                return Unit.INSTANCE;
            }
        }

        // The handler forwards the response JSON or the error to handleAdResponse, together with
        // the values captured from this call.
        client.requestRewardedAd(placementID, SDK_VERSION, false, childDirected, underAgeOfConsent, aditems, null,
                new AdResponseHandler());
    }

    /**
     * Turns the ad response into a mediation list and starts the first adapter, or finishes with
     * an error. Every early failure stops the request timer before completing, so the timer cannot
     * fire a second report afterwards.
     */
    private void handleAdResponse(JSONObject dict, Throwable error, String placementID, boolean isTestMode,
            SSCoreChildDirected childDirected, SSCoreUnderAgeOfConsent underAgeOfConsent,
            SSCoreRewardedAdMediationProgress progress, Function3 complete) {
        // A response that arrives after cancelLoading, a request timeout or the start of a newer
        // load is ignored, and nothing is reported for it.
        if (cancelled || complete != currentCompletion) {
            return;
        }
        // A transport error takes precedence over any body and is reported as LOAD_FAILED, with
        // the cause attached.
        if (error != null) {
            requestTimeoutTimer.cancelIfScheduled();
            complete.invoke(null, null, new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.LOAD_FAILED, error));
            return;
        }
        if (dict == null) {
            requestTimeoutTimer.cancelIfScheduled();
            complete.invoke(null, null,
                    new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.INVALID_RESPONSE));
            return;
        }

        // 1. results をパースする（JSONArray / JSON 文字列の双方に対応）
        JSONArray resultsArray = dict.optJSONArray("results");
        // When results is not an array, its string form is parsed as JSON. A missing key, or text
        // that does not parse, leaves resultsArray null, and the load ends as NO_AD_NETWORK.
        if (resultsArray == null) {
            try {
                resultsArray = new JSONArray(dict.optString("results"));
            } catch (Throwable parseError) {
                resultsArray = null;
            }
        }
        List<SSCoreRewardedAdResult> results = new ArrayList<>();
        if (resultsArray != null) {
            int length = resultsArray.length();
            for (int i = 0; i < length; i++) {
                // Entries that are not objects, or that fromDictionary rejects, are skipped. A
                // response made only of such entries therefore also ends as NO_AD_NETWORK.
                JSONObject resultDict = resultsArray.optJSONObject(i);
                if (resultDict == null) {
                    continue;
                }
                SSCoreRewardedAdResult result = SSCoreRewardedAdResult
                        .fromDictionary(RewardedAdJsonSupportKt.jsonObjectToMap(resultDict));
                if (result != null) {
                    results.add(result);
                }
            }
        }

        // 2. results が空なら NO_AD_NETWORK
        if (results.isEmpty()) {
            requestTimeoutTimer.cancelIfScheduled();
            complete.invoke(null, null,
                    new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.NO_AD_NETWORK));
            return;
        }

        // 3. 各 result からメディエーションを生成・初期化する
        SSCoreUserConsentStatus consentStatus = null;
        // Consent falls back to UNKNOWN when no consent manager is set or it returns null. The
        // same status is then passed to every adapter of this load.
        if (consentManaging != null) {
            consentStatus = consentManaging.getConsentStatus();
        }
        if (consentStatus == null) {
            consentStatus = SSCoreUserConsentStatus.UNKNOWN;
        }

        List<SSCoreRewardedAdMediation> mediations = new ArrayList<>();
        for (SSCoreRewardedAdResult result : results) {
            String className = result.getMediationClassName();
            String adNetworkName;
            // A result with a null or empty mediation class name gets the default network name.
            // Any other class name is mapped to a network name by SSCoreAdNetworkNames.
            if (className == null || className.length() == 0) {
                adNetworkName = "VAMP";
            } else {
                adNetworkName = SSCoreAdNetworkNames.getAdNetworkName(className);
            }

            SSCoreRewardedAdMediation mediation = adapterFactory.makeMediation(adNetworkName, result);
            // Adapters that cannot be made, that reject the OS version, or that throw in prepare
            // are logged and left out, so the list can be shorter than results. For example, three
            // results where the second throws in prepare give a two-entry list.
            if (mediation == null) {
                if (logger != null) {
                    logger.error("Failed to make adapter. adNetworkName=" + adNetworkName);
                }
                continue;
            }
            if (!mediation.isSupportedOSVersion()) {
                if (logger != null) {
                    logger.info("Not supported OS version. adNetworkName=" + adNetworkName);
                }
                continue;
            }

            SSCoreRewardedAdCreativeParams creativeParams = result.getCreativeParams();
            SSCoreRewardedAdCreativeParams.Mediation creativeMediation =
                    creativeParams != null ? creativeParams.getMediation() : null;

            // handleMediationResult and applyResolvedAdNetworkName later read this response info,
            // and the latter may rewrite its network name.
            mediation.setResponseInfo(new SSCoreRewardedAdMediationResponseInfo(
                    adNetworkName,
                    mediation.getAdapterClassName(),
                    creativeMediation != null ? creativeMediation.getAdID() : null,
                    result.getCrid(),
                    result.getDspid(),
                    result.getAdnwid(),
                    result.getSeat()));

            SSCoreRewardedAdCreativeParams landingParams = result.getCreativeParams();
            SSCoreRewardedAdMediationParameter parameter = new SSCoreRewardedAdMediationParameter(
                    placementID,
                    creativeMediation != null ? creativeMediation.getAdID() : null,
                    creativeMediation != null ? creativeMediation.getParams() : null,
                    result.getAdParams(),
                    result.getVastXML(),
                    landingParams != null ? landingParams.getActualLandingURL() : null,
                    consentStatus,
                    childDirected,
                    underAgeOfConsent,
                    isTestMode,
                    false,
                    null);

            try {
                mediation.prepare(parameter);
            } catch (Exception exception) {
                if (logger != null) {
                    logger.error("Failed to prepare adapter. adNetworkName=" + adNetworkName, exception);
                }
                continue;
            }

            mediations.add(mediation);
        }

        SSCoreRewardedAdMediationList mediationList = new SSCoreRewardedAdMediationList(mediations);
        // The request ID comes from the first result, not from the mediation list. It therefore
        // exists even when every adapter was dropped, and the NO_AD_STOCK report below still
        // carries it.
        String requestId = results.get(0).getSeqID();
        // progress is told about the resolved list before the empty check, so it also hears about
        // a list with no usable adapter.
        if (progress != null) {
            progress.rewardedAdMediationListDidResolve(mediationList, requestId);
        }

        // 4. currentMediation が null（初期化済み mediation が 1 件も無い）なら NO_AD_STOCK
        if (mediationList.currentMediation() == null) {
            requestTimeoutTimer.cancelIfScheduled();
            complete.invoke(null, requestId,
                    new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.NO_AD_STOCK));
            return;
        }

        // 5. 現在の mediation をロードする
        loadCurrentMediation(mediationList, requestId, progress, null, complete);
    }

    @Override
    public void cancelLoading() {
        synchronized (lock) {
            cancelled = true;
            requestTimeoutTimer.cancelIfScheduled();
            mediationTimeoutTimer.cancelIfScheduled();
        }
    }

    /**
     * Loads the list's current mediation. After each failure, handleMediationResult advances the
     * list and calls back here, until an adapter loads or the list runs out. fallbackError is the
     * previous adapter's error, and it decides the final error code.
     */
    public final void loadCurrentMediation(final SSCoreRewardedAdMediationList list, final String requestId,
            final SSCoreRewardedAdMediationProgress progress, SSCoreRewardedAdError fallbackError,
            final Function3 completion) {
        if (cancelled || completion != currentCompletion) {
            return;
        }

        // 毎回最新の currentMediation を取得する
        final SSCoreRewardedAdMediation mediation = list.currentMediation();
        if (mediation == null) {
            requestTimeoutTimer.cancelIfScheduled();
            mediationTimeoutTimer.cancelIfScheduled();
            // When the adapters run out, a timeout on the last adapter is passed on as
            // MEDIATION_TIMEOUT. Anything else, including a null fallbackError, becomes
            // NO_AD_STOCK.
            SSCoreRewardedAdError error =
                    (fallbackError != null ? fallbackError.getCode() : null) != SSCoreRewardedAdErrorCode.MEDIATION_TIMEOUT
                    ? new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.NO_AD_STOCK)
                    : fallbackError;
            completion.invoke(null, requestId, error);
            return;
        }

        // A fresh flag per adapter lets the adapter's own result race its mediation timeout. The
        // first one handled wins and the other is dropped.
        final AtomicBoolean completeOnce = new AtomicBoolean(false);
        final class HandleResultOnce extends Lambda implements Function1 {
            HandleResultOnce() {
                super(1);
            }

            public final void invoke(SSCoreRewardedAdError error) {
                if (completeOnce.compareAndSet(false, true)) {
                    // The shared mediation timer is stopped only while this load is current.
                    // Otherwise it may already be timing an adapter of a newer load.
                    if (completion == currentCompletion) {
                        mediationTimeoutTimer.cancelIfScheduled();
                    }

                    // responseInfo に load 終了時刻を反映
                    SSCoreRewardedAdMediationResponseInfo responseInfo = mediation.getResponseInfo();
                    if (responseInfo != null) {
                        responseInfo.recordLoadEndTime();
                    }
                    handleMediationResult(error, mediation, list, requestId, progress, completion);
                }
            }

            @Override
            public Object invoke(Object error) {
                invoke((SSCoreRewardedAdError) error);
                return Unit.INSTANCE;
            }
        }
        final HandleResultOnce handleResultOnce = new HandleResultOnce();

        synchronized (lock) {
            // Checked again under the lock, so that a cancel landing after the first check cannot
            // be followed by scheduling a new timeout.
            if (cancelled) {
                return;
            }

            // mediation の load 開始時刻を記録し、個別に MediationTimeout を管理する
            SSCoreRewardedAdMediationResponseInfo responseInfo = mediation.getResponseInfo();
            if (responseInfo != null) {
                responseInfo.recordLoadStartTime();
            }
            // Restarting the timer gives each adapter the full mediation timeout, rather than
            // whatever time the previous adapter left over.
            mediationTimeoutTimer.cancelAndSchedule(mediationTimeout.getTimeInMilliseconds(),
                    new MediationTimeoutTask(mediation, this, handleResultOnce, (byte) 12));
        }

        // rewardedAdMediationDidStart を通知してから load を開始する
        if (progress != null) {
            progress.rewardedAdMediationDidStart(mediation);
        }

        final class LoadResultHandler extends Lambda implements Function1 {
            LoadResultHandler() {
                super(1);
            }

            public final void invoke(Throwable throwable) {
                SSCoreRewardedAdError error;
                // A null throwable means success, and an SSCoreRewardedAdError is passed on as it
                // is. Any other throwable is wrapped as AD_NETWORK_ERROR, so the failure path
                // always has an error code to check.
                if (throwable == null) {
                    error = null;
                } else if (throwable instanceof SSCoreRewardedAdError) {
                    error = (SSCoreRewardedAdError) throwable;
                } else {
                    error = new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.AD_NETWORK_ERROR, throwable);
                }
                handleResultOnce.invoke(error);
            }

            @Override
            public Object invoke(Object throwable) {
                invoke((Throwable) throwable);
                return Unit.INSTANCE;
            }
        }
        // If the adapter reports more than once, or reports after its timeout has fired,
        // HandleResultOnce keeps only the first report.
        mediation.load(new LoadResultHandler());
    }

    /**
     * Decides what follows one adapter's result: on failure, advance and try the next adapter; on
     * success, accept the load and complete.
     */
    private void handleMediationResult(SSCoreRewardedAdError error, SSCoreRewardedAdMediation mediation,
            SSCoreRewardedAdMediationList list, String requestId, SSCoreRewardedAdMediationProgress progress,
            Function3 completion) {
        SSCoreRewardedAdMediationResponseInfo responseInfo = mediation.getResponseInfo();
        String adNetworkName = null;
        if (responseInfo != null) {
            adNetworkName = responseInfo.getAdNetworkName();
        }
        if (adNetworkName == null) {
            adNetworkName = "";
        }

        if (error != null) {
            // 失敗: メディエーション結果を通知して次の mediation へ進む
            if (logger != null) {
                logger.info("Failed to load mediation, advancing to next. adNetworkName=".concat(adNetworkName));
            }
            if (progress != null) {
                // progress hears about the failure even after a cancel or a newer load; only the
                // advance to the next adapter is skipped then.
                progress.rewardedAdMediationDidFinish(mediation, error);
            }

            if (cancelled || completion != currentCompletion) {
                return;
            }

            // A timeout advances with advanceOnTimeout and any other error with advance. The error
            // is then passed on, so loadCurrentMediation can report a final timeout.
            if (error.getCode() == SSCoreRewardedAdErrorCode.MEDIATION_TIMEOUT) {
                list.advanceOnTimeout();
            } else {
                list.advance();
            }
            loadCurrentMediation(list, requestId, progress, error, completion);
        } else {
            // 成功: 解決済み ad ネットワーク名を必要に応じて上書きし、成功を通知する
            String resolvedAdNetworkName = ResolvedAdNetworkNameKt.resolvedAdNetworkNameOrNull(mediation, logger);
            SSCoreRewardedAdMediationResponseInfo acceptedInfo = mediation.getResponseInfo();

            boolean accepted;
            synchronized (lock) {
                if (cancelled || completion != currentCompletion) {
                    accepted = false;
                } else {
                    applyResolvedAdNetworkName(acceptedInfo, resolvedAdNetworkName);
                    accepted = true;
                }
            }

            if (logger != null) {
                String acceptedAdNetworkName = null;
                if (acceptedInfo != null) {
                    acceptedAdNetworkName = acceptedInfo.getAdNetworkName();
                }
                if (acceptedAdNetworkName == null) {
                    acceptedAdNetworkName = "";
                }
                logger.info("Mediation loaded successfully. adNetworkName=" + acceptedAdNetworkName
                        + " accepted=" + accepted);
            }

            // ロードを受け付けた後に RequestTimeout が発火しないよう、ここで停止する
            if (accepted) {
                requestTimeoutTimer.cancelIfScheduled();
            }
            // A success that arrives after a cancel, a timeout or a newer load is still reported
            // to progress, but not to the caller.
            if (progress != null) {
                progress.rewardedAdMediationDidFinish(mediation, null);
            }
            if (accepted) {
                completion.invoke(list, requestId, null);
            }
        }
    }

    /**
     * Marks the loader cancelled, so every pending response, adapter result and retry of this load
     * is ignored, and stops the mediation timer. It then reports REQUEST_TIMEOUT outside the lock.
     * With the once-only completion from loadRewardedAd, this report does nothing if a result was
     * already delivered.
     */
    public static final void handleRequestTimeout(RewardedAdMediationLoader loader, Function3 completion) {
        synchronized (loader.lock) {
            loader.cancelled = true;
            loader.mediationTimeoutTimer.cancelIfScheduled();
        }
        completion.invoke(null, null,
                new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.REQUEST_TIMEOUT));
    }

    /**
     * Logs the timed-out network, then passes MEDIATION_TIMEOUT to the handler it is given. With
     * the HandleResultOnce from loadCurrentMediation, the timeout takes the normal failure path
     * and advances to the next adapter.
     */
    public static final void handleMediationTimeout(SSCoreRewardedAdMediation mediation,
            RewardedAdMediationLoader loader, Function1 handle) {
        SSCoreRewardedAdMediationResponseInfo responseInfo = mediation.getResponseInfo();
        String adNetworkName = null;
        if (responseInfo != null) {
            adNetworkName = responseInfo.getAdNetworkName();
        }
        if (adNetworkName == null) {
            adNetworkName = "";
        }
        if (loader.logger != null) {
            loader.logger.info("Mediation timed out. adNetworkName=".concat(adNetworkName));
        }
        handle.invoke(new SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.MEDIATION_TIMEOUT));
    }

    /** ad ネットワーク名の上書きルールを responseInfo に適用する。呼び出し側で `lock` を保持していること。 */
    public final void applyResolvedAdNetworkName(SSCoreRewardedAdMediationResponseInfo responseInfo,
            String resolvedAdNetworkName) {
        // A cached default name is always replaced by a non-null resolved name, even an empty one.
        // Any other cached name is kept, and a non-empty resolved name is only logged. For
        // example, the default name with resolved "X" becomes "X", while a cached "A" with
        // resolved "X" stays "A".
        if (resolvedAdNetworkName != null && responseInfo != null) {
            if (Objects.equals(responseInfo.getAdNetworkName(), "VAMP")) {
                // "VAMP" のキャッシュを解決済み ad ネットワーク名で上書きする
                responseInfo.updateAdNetworkName(resolvedAdNetworkName);
                return;
            }
            if (resolvedAdNetworkName.length() > 0) {
                // ハウス VAST 以外のメディエーションでは解決済み ad ネットワーク名を無視し、キャッシュを書き換えない
                if (logger != null) {
                    logger.info("Skipped a resolved ad network name from a non-house-VAST mediation."
                            + " adNetworkName=" + responseInfo.getAdNetworkName()
                            + " resolvedAdNetworkName=" + resolvedAdNetworkName);
                }
            }
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}
    }
}
