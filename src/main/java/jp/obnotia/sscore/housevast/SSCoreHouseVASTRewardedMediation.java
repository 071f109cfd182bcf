/*
 * Adapts a house VAST engine to the rewarded-ad mediation contract by passing prepare, load, show
 * and invalidate calls straight to one HouseVASTEngine. Results that come back through callbacks
 * are converted into rewarded-ad errors by the helpers in SSCoreHouseVASTRewardedMediationKt. The
 * reporting getters read live engine state: the render plan for the ad id, the resolved network
 * name, and the last recorded failure. The host sets responseInfo and reads it back; the adapter
 * itself never uses it.
 */
package jp.obnotia.sscore.housevast;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregatedAd;
import jp.obnotia.sscore.housevast.engine.HouseVASTEngine;
import jp.obnotia.sscore.housevast.engine.HouseVASTLoadState;
import jp.obnotia.sscore.housevast.engine.HouseVASTShowHandlers;
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediation;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationLogInfoProviding;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationParameter;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationResponseInfo;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationTimeoutFallbackAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SSCoreHouseVASTRewardedMediation implements SSCoreRewardedAdMediation, SSCoreRewardedAdMediationLogInfoProviding {

    /**
     * Every ad operation and every diagnostic getter goes through this engine, so all ad state
     * lives in the engine and not in the adapter.
     */
    public final HouseVASTEngine engine;
    public final String adNetworkNameBase;
    public final String sdkVersion;
    public final String adapterClassName;
    public final boolean supportedOSVersion;
    public final boolean vastAd;
    public final SSCoreRewardedAdMediationTimeoutFallbackAction timeoutFallbackAction;
    /**
     * Volatile so that a value set by the host on one thread is visible to a later read of
     * getResponseInfo on another thread.
     */
    public volatile SSCoreRewardedAdMediationResponseInfo responseInfo;

    /**
     * Builds its own engine from the context, configuration and parameters, then hands over to the
     * two-argument constructor.
     */
    public SSCoreHouseVASTRewardedMediation(
        Context context,
        SSCoreHouseVASTConfiguration configuration,
        SSCoreHouseVASTAdParameters parameters
    ) {
        // 残りのエンジン引数は既定値を使う
        this(
            configuration,
            new HouseVASTEngine(context, configuration, parameters)
        );
    }

    /**
     * Copies the reporting values out of the configuration once, so later changes to the
     * configuration do not reach this adapter. It also fixes the VAST flag, OS support and the
     * timeout fallback (advance to the next VAST) as constants.
     */
    public SSCoreHouseVASTRewardedMediation(SSCoreHouseVASTConfiguration configuration, HouseVASTEngine engine) {
        this.engine = engine;
        this.adNetworkNameBase = configuration.getAdNetworkNameBase();
        this.sdkVersion = configuration.getAdReportSDKVersion();
        this.adapterClassName = SSCoreHouseVASTRewardedMediation.class.getName();
        this.supportedOSVersion = true;
        this.vastAd = true;
        this.timeoutFallbackAction = SSCoreRewardedAdMediationTimeoutFallbackAction.ADVANCE_TO_NEXT_VAST;
    }

    /**
     * True only while the engine reports LOADED, so the result can change after a show or an
     * invalidate.
     */
    public final boolean isLoaded() {
        return engine.getState() == HouseVASTLoadState.LOADED;
    }

    @Override
    public void prepare(SSCoreRewardedAdMediationParameter parameter) {
        engine.prepare(parameter);
    }

    @Override
    public void setResponseInfo(SSCoreRewardedAdMediationResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    @Override
    public void load(Function1 callback) {
        // The callback receives null on success; on failure it receives the engine's error
        // converted to a rewarded-ad error.
        engine.load(error -> {
            callback.invoke(error != null ? SSCoreHouseVASTRewardedMediationKt.houseVASTRewardedAdError((HouseVASTError) error) : null);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void show(
        Activity activity,
        Function0 open,
        Function0 complete,
        Function1 close,
        Function1 failure
    ) {
        // Wraps the host callbacks in HouseVASTShowHandlers. Open, complete and close are passed
        // through unchanged; only failure is converted to a rewarded-ad error.
        engine.show(
            activity,
            new HouseVASTShowHandlers(
                open,
                complete,
                close,
                throwable -> {
                    failure.invoke(SSCoreHouseVASTRewardedMediationKt.houseVASTRewardedAdError((Throwable) throwable));
                    return Unit.INSTANCE;
                }
            )
        );
    }

    @Override
    public SSCoreRewardedAdMediationTimeoutFallbackAction getTimeoutFallbackAction() {
        return timeoutFallbackAction;
    }

    public final void invalidate() {
        engine.invalidate();
    }

    /**
     * Prefers the name the engine resolved for the current ad and falls back to the configured
     * base name when the engine has none.
     */
    public final String getAdNetworkName() {
        String resolvedAdNetworkName = engine.getResolvedAdNetworkName();
        return resolvedAdNetworkName != null ? resolvedAdNetworkName : adNetworkNameBase;
    }

    @Override
    public String getAdNetworkVersion() {
        return sdkVersion;
    }

    @Override
    public boolean isSupportedOSVersion() {
        return supportedOSVersion;
    }

    @Override
    public String getAdapterClassName() {
        return adapterClassName;
    }

    @Override
    public String getAdapterVersion() {
        return sdkVersion;
    }

    @Override
    public SSCoreRewardedAdMediationResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public boolean isVASTAd() {
        return vastAd;
    }

    @Override
    public List<String> getAdNetworkAdIdentifiers() {
        // Walks render plan, then aggregate, then ad id, and stops at the first null. An empty id
        // counts as missing, so an id of "" gives an empty list and "abc" gives ["abc"].
        HouseVASTRenderPlan plan = engine.getRenderPlan();
        HouseVASTAggregatedAd aggregate = plan != null ? plan.getAggregate() : null;
        String adId = aggregate != null ? aggregate.getAdId() : null;
        if (adId != null && adId.length() <= 0) {
            adId = null;
        }
        return adId != null ? Collections.singletonList(adId) : Collections.emptyList();
    }

    @Override
    public String getResolvedAdNetworkName() {
        return engine.getResolvedAdNetworkName();
    }

    @Override
    public String getAdNetworkErrorCode() {
        // Each of the three error getters reads the engine's last failure on its own. All three
        // return null when no failure has been recorded.
        HouseVASTEngine.LastError lastFailure = engine.getLastFailure();
        HouseVASTError error = lastFailure != null ? lastFailure.getError() : null;
        return error != null ? SSCoreHouseVASTRewardedMediationKt.houseVASTErrorCodeName(error) : null;
    }

    @Override
    public String getAdNetworkErrorMessage() {
        HouseVASTEngine.LastError lastFailure = engine.getLastFailure();
        HouseVASTError error = lastFailure != null ? lastFailure.getError() : null;
        return error != null ? SSCoreHouseVASTRewardedMediationKt.houseVASTDiagnosticMessage(error) : null;
    }

    @Override
    public String getAdNetworkErrorMethodName() {
        HouseVASTEngine.LastError lastFailure = engine.getLastFailure();
        return lastFailure != null ? lastFailure.getMethodName() : null;
    }

    /**
     * Delegates to the engine, which decides whether the VAST document defines the given beacon
     * event.
     */
    public final boolean isDefinedInVAST(String eventName, SSCoreVASTBeaconEvent event) {
        return engine.isDefinedInVAST(eventName, event);
    }

}
