/*
 * Loads one native ad for a fixed placement and shows it either directly through
 * ADGNativeAdController or through ADGNativeMediationController, with optional timed rotation.
 * loadNativeAd tears down whatever is showing, increments generation and launches a LoadBlock on
 * coroutineScope; the server response comes back through loadAd, which parses it and hands the
 * generation to ResponseCallback. The static access$ and launch methods let those block and
 * callback classes reach the private compose, timer and failure methods. Controller callbacks are
 * not handled inline but are posted as blocks onto the same scope. destroy clears the listener,
 * cancels the timer and request, releases both controllers and cancels the scope.
 */
package com.socdm.d.adgeneration.nativead;

import android.content.Context;
import android.view.View;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGDebugUtils;
import com.socdm.d.adgeneration.ADGLogger;
import com.socdm.d.adgeneration.IADGLogger;
import com.socdm.d.adgeneration.ParsedAdResponse;
import com.socdm.d.adgeneration.adloader.AdRequestClient;
import com.socdm.d.adgeneration.adloader.AdRequestManager;
import com.socdm.d.adgeneration.adloader.ApplicationContextHolder;
import com.socdm.d.adgeneration.adloader.DefaultAdRequestManager;
import com.socdm.d.adgeneration.adresponse.Response;
import com.socdm.d.adgeneration.mediation.ADGNativeMediationController;
import com.socdm.d.adgeneration.mediation.ADGNativeMediationModel;
import com.socdm.d.adgeneration.mediation.ADGNativeMediationOptions;

import java.util.Map;
import java.util.Objects;

import jp.obnotia.sscore.adrequest.SSCoreAdRequest;
import jp.obnotia.sscore.timer.SSCoreScheduledTimer;
import jp.obnotia.sscore.timer.SSCoreTimerResumable;
import jp.obnotia.sscore.tracking.SSCoreTrackingEventSendable;
import jp.obnotia.sscore.tracking.SSCoreTrackingEventSender;
import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

import unnamed.BranchGuard;
import unnamed.CoroutineLauncher;
import unnamed.DefaultArgsMarker;
import unnamed.DispatcherRegistry;
import unnamed.ExpirationCallback;
import unnamed.JobFactory;
import unnamed.LaunchedJob;
import unnamed.LoadBlock;
import unnamed.LoaderEventBlock;
import unnamed.LoaderTask;
import unnamed.MainDispatcherHolder;
import unnamed.MediationFailureBlock;
import unnamed.MediationImpressionBlock;
import unnamed.MediationReceiveBlock;
import unnamed.RequestResultBlock;
import unnamed.ResponseCallback;
import unnamed.ScopeFactory;
import unnamed.TaskDispatcher;
import unnamed.TaskScope;

public final class ADGNativeAdLoader implements ADGNativeAdController.OnImpressionListener, ADGNativeMediationController.Listener {
    private final Context context;
    private final String placementId;
    public final AdRequestManager adRequestManager;
    /**
     * Loader-level rotation timer, armed by setRotationTimer and paused or resumed together with
     * the controllers' own refresh.
     */
    public final SSCoreTimerResumable refreshTimer;
    private final SSCoreTrackingEventSendable trackingSender;
    public final IADGLogger logger;
    public final boolean useLegacyTracking;
    private final TaskScope coroutineScope;

    /**
     * Incremented by every loadNativeAd and destroy; the value a load is launched with therefore
     * differs from the current one once a later load or destroy has run.
     */
    public int generation;
    private ADGNativeMediationOptions mediationOptions;
    /**
     * Volatile because it is set by the app and read from posted blocks; readers copy it into a
     * local before the null check, so a concurrent setListener(null) cannot slip in between check
     * and use.
     */
    private volatile ADGNativeAdLoaderListener listener;
    private LaunchedJob loadJob;

    private ADGNativeAd nativeAd;
    public ADGNativeAdController adController;
    public ADGNativeMediationController mediationController;

    public ADGNativeAdLoader(Context context, String placementId) {
        // Passing mask 4 with a null logger makes the next constructor pick
        // ADGLogger.getInstance().
        this(Objects.requireNonNull(context), Objects.requireNonNull(placementId), null, 4, null);
    }

    // defaultMaskのbit 4が立っている場合はデフォルトのロガーを使う
    public ADGNativeAdLoader(Context context, String placementId, IADGLogger customLogger, int defaultMask, DefaultArgsMarker marker) {
        // Only bit value 4 is tested: mask 4 or 5 ignores customLogger and uses the shared
        // ADGLogger, mask 0 passes customLogger on, where a null one is rejected.
        this(context, placementId, (defaultMask & 4) != 0 ? ADGLogger.getInstance() : customLogger);
    }

    public ADGNativeAdLoader(Context context, String placementId, IADGLogger customLogger) {
        // Builds the default collaborators: a request manager whose client logs to the same logger
        // and which holds the application context, a scheduled timer, a tracking sender, and the
        // global legacy-tracking switch from ADGDebugUtils.
        this(Objects.requireNonNull(context),
                Objects.requireNonNull(placementId),
                new DefaultAdRequestManager(new AdRequestClient(context, customLogger),
                        new ApplicationContextHolder(Objects.requireNonNull(context.getApplicationContext()))),
                new SSCoreScheduledTimer(),
                new SSCoreTrackingEventSender(),
                Objects.requireNonNull(customLogger),
                ADGDebugUtils.useLegacyTracking);
    }

    /**
     * Every object argument is required non-null; the constructor ends by writing the placement id
     * into the shared request, so all later requests from this loader carry it.
     */
    public ADGNativeAdLoader(Context context, String placementId, AdRequestManager adRequestManager, SSCoreTimerResumable refreshTimer, SSCoreTrackingEventSendable trackingSender, IADGLogger logger, boolean useLegacyTracking) {
        this.context = Objects.requireNonNull(context);
        this.placementId = Objects.requireNonNull(placementId);
        this.adRequestManager = Objects.requireNonNull(adRequestManager);
        this.refreshTimer = Objects.requireNonNull(refreshTimer);
        this.trackingSender = Objects.requireNonNull(trackingSender);
        this.logger = Objects.requireNonNull(logger);
        this.useLegacyTracking = useLegacyTracking;
        this.mediationOptions = new ADGNativeMediationOptions();
        TaskDispatcher dispatcher = DispatcherRegistry.defaultDispatcher;
        // Every block this loader launches runs in this one scope, built on the main dispatcher
        // with a supervisor job, and destroy cancels it as a whole.
        this.coroutineScope = ScopeFactory.create(MainDispatcherHolder.dispatcher.plus(JobFactory.supervisorJob()));
        adRequestManager.getRequest().setPlacementId(placementId);
        adRequestManager.getRequest().setFlag(false);
    }

    public final ADGNativeAdLoaderListener getListener() {
        return listener;
    }

    public final void setListener(ADGNativeAdLoaderListener listener) {
        this.listener = listener;
    }

    public final ADGNativeMediationOptions getMediationOptions() {
        return this.mediationOptions;
    }

    public final void setMediationOptions(ADGNativeMediationOptions mediationOptions) {
        this.mediationOptions = Objects.requireNonNull(mediationOptions);
    }

    public final String getContentUrl() {
        return adRequestManager.getRequest().getContentUrl();
    }

    public final void setContentUrl(String contentUrl) {
        // A URL over the length limit is logged as an error but is still stored, as are Valid and
        // Empty results; any other validation result returns without storing anything.
        SSCoreAdRequest.ContentUrlValidation validation = SSCoreAdRequest.Companion.validateContentUrl(contentUrl);
        if (validation instanceof SSCoreAdRequest.ContentUrlValidation.ExceededMaxLength) {
            logger.getLogger().error("contentUrl exceeds 512 characters (UTF-16 code units, trimmed). atp will not be sent until a valid contentUrl is set.");
        } else if (!(validation instanceof SSCoreAdRequest.ContentUrlValidation.Valid) && !(validation instanceof SSCoreAdRequest.ContentUrlValidation.Empty)) {
            BranchGuard.unmatched();
            return;
        }
        adRequestManager.getRequest().setContentUrl(contentUrl);
    }

    public final String getPlacementId() {
        return placementId;
    }

    public final Map<String, String> getLabelTargeting() {
        Map<String, String> m = adRequestManager.getRequest().labelTargeting.toMap();
        Objects.requireNonNull(m);
        return m;
    }

    /**
     * Entries go into the request shared with the request manager; a null key or value throws
     * NullPointerException before anything is stored.
     */
    public final void insertLabelTargeting(String key, String value) {
        adRequestManager.getRequest().labelTargeting.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
    }

    public final void removeLabelTargeting(String key) {
        adRequestManager.getRequest().labelTargeting.remove(Objects.requireNonNull(key));
    }

    /**
     * Refresh is paused and the previous job cancelled first so no timer tick or older load can
     * act while the current ad and mediation controller are being torn down.
     */
    public final void loadNativeAd() {
        this.pauseRefresh();
        LaunchedJob job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }
        releaseCurrentAd();
        if (this.mediationController != null) {
            // The mediation view is removed before the controller is destroyed, then the reference
            // is cleared so pause and resume skip it until a new mediation response arrives.
            this.mediationController.removeViewIfExists();
        }
        if (this.mediationController != null) {
            this.mediationController.destroy();
        }
        this.mediationController = null;
        int g = ++this.generation;
        // The job is kept so the next loadNativeAd can cancel it; the block receives the new
        // generation value g.
        this.loadJob = CoroutineLauncher.launch(this.coroutineScope, null, null, new LoadBlock(this, g, null), 3);
    }

    // サーバーレスポンスを解析し、結果をgeneration付きで通知する
    public final void loadAd(Response adServerResponse, int generation) {
        // The generation is carried into ResponseCallback along with this loader, so the parse
        // result is reported together with the load it belongs to.
        ParsedAdResponse.parse(adServerResponse, this.trackingSender, new ResponseCallback(generation, this));
    }

    /**
     * Does nothing at all when no listener is set: no controller is built and no beacons are sent.
     * An empty model is reported as COMMUNICATION_ERROR.
     */
    private final void composeNativeAd(ParsedAdResponse adModel) {
        Context ctx = this.context;
        ADGNativeAdLoaderListener delegate = this.listener;
        if (delegate != null) {
            Optional data = ADGNativeAdModel.create(adModel);
            Objects.requireNonNull(data);
            if (data.isEmpty()) {
                this.notifyFailure(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
            } else {
                ADGNativeAdController controller = new ADGNativeAdController((ADGNativeAdModel) data.forced());
                controller.setOnImpressionListener(this);
                controller.setOnExpirationListener(new ExpirationCallback(this, (byte) 7));
                // The controller is stored before beacons go out so pauseRefresh, resumeRefresh
                // and releaseCurrentAd can reach it from here on.
                this.adController = controller;
                controller.sendWinNotificationBeacons();
                controller.sendLoadTriggerEvents();
                controller.sendJSTracker(ctx);
                this.nativeAd = new ADGNativeAd(controller);
                // A non-null view starts the ad on it; a null view only logs a warning and the ad
                // stays unstarted.
                View view = delegate.onNativeAdReceived(this.nativeAd);
                if (view != null) {
                    controller.startNativeAd(ctx, view);
                } else {
                    this.logger.getLogger().warn("Delegate did not return ad view.");
                }
                boolean isJS = adModel.isJs();
                // The loader's own timer is armed only with legacy tracking or for a non-JS ad;
                // e.g. legacy off and isJs true leaves rotation unset.
                if (this.useLegacyTracking || !isJS) {
                    this.setRotationTimer(adModel.getRotationInterval());
                }
            }
        }
    }

    private final void composeNativeMediation(ParsedAdResponse adModel) {
        this.logger.getLogger().debug("Received a mediation ad response.");
        ADGNativeMediationModel mediationModel = new ADGNativeMediationModel(adModel);
        // The loader registers itself as the mediation listener, so results return through
        // onReceiveAd, onFailedToReceiveAd, onImpression and onExpire.
        this.mediationController = new ADGNativeMediationController(mediationModel, this.context, this.mediationOptions, this, this.logger);
        this.mediationController.sendWinNotificationBeacons();
        this.mediationController.sendLoadTriggerEvents();
        this.mediationController.loadNativeMediation(context);
    }

    /**
     * Static entry points that let the block and callback classes call these private methods.
     */
    public static final void access$cancelAndSetRotationTimer(ADGNativeAdLoader loader, long delayMillis) {
        loader.setRotationTimer(delayMillis);
    }

    public static final void access$composeNativeAd(ADGNativeAdLoader loader, ParsedAdResponse adModel) {
        loader.composeNativeAd(adModel);
    }

    public static final void access$composeNativeMediation(ADGNativeAdLoader loader, ParsedAdResponse adModel) {
        loader.composeNativeMediation(adModel);
    }

    public static final void access$notifyFailure(ADGNativeAdLoader loader, ADGConsts.ADGErrorCode errorCode) {
        loader.notifyFailure(errorCode);
    }

    /**
     * Pauses the loader timer and whichever controllers currently exist; resumeRefresh below
     * mirrors it.
     */
    public final void pauseRefresh() {
        refreshTimer.pauseTimer();
        ADGNativeAdController current = this.adController;
        if (current != null) {
            current.pauseRefresh();
        }
        if (this.mediationController != null) {
            this.mediationController.pauseRefresh();
        }
    }

    public final void resumeRefresh() {
        refreshTimer.resumeTimer();
        ADGNativeAdController current = this.adController;
        if (current != null) {
            current.resumeRefresh();
        }
        if (this.mediationController != null) {
            this.mediationController.resumeRefresh();
        }
    }

    public final void destroy() {
        // The listener is cleared first so nothing afterwards reaches the app, and generation is
        // bumped so any load still carrying the old value no longer matches.
        this.listener = null;
        this.generation++;
        this.refreshTimer.cancelIfScheduled();
        this.adRequestManager.cancel();
        this.releaseCurrentAd();
        if (this.mediationController != null) {
            this.mediationController.destroy();
        }
        this.mediationController = null;
        ScopeFactory.cancel(this.coroutineScope, null);
    }

    @Override
    public void onNativeAdImpression() {
        this.logger.getLogger().debug("Native ad impression detected.");
        // Each controller callback posts its work as a block onto coroutineScope instead of
        // handling it on the calling thread.
        CoroutineLauncher.launch(this.coroutineScope, null, null, new LoaderEventBlock(this, null, (byte) 3), 3);
    }

    @Override
    public void onImpression(ADGNativeMediationController controller) {
        Objects.requireNonNull(controller);
        this.logger.getLogger().debug("Native mediation ad impression detected.");
        CoroutineLauncher.launch(this.coroutineScope, null, null, new MediationImpressionBlock(controller, this, null, (byte) 0), 3);
    }

    @Override
    public void onReceiveAd(ADGNativeMediationController controller, Object nativeAd) {
        Objects.requireNonNull(controller);
        Objects.requireNonNull(nativeAd);
        CoroutineLauncher.launch(this.coroutineScope, null, null, new MediationReceiveBlock(this, nativeAd, controller, null, (byte) 0), 3);
    }

    @Override
    public void onFailedToReceiveAd(ADGNativeMediationController controller) {
        Objects.requireNonNull(controller);
        this.logger.getLogger().error("Native mediation failed.");
        CoroutineLauncher.launch(this.coroutineScope, null, null, new MediationFailureBlock(this, controller, null), 3);
    }

    @Override
    public void onExpire(ADGNativeMediationController controller) {
        Objects.requireNonNull(controller);
        CoroutineLauncher.launch(this.coroutineScope, null, null, new LoaderEventBlock(this, null, (byte) 2), 3);
    }

    // 他クラスのコールバックから呼ばれる入口
    public static void launchRefresh(ADGNativeAdLoader loader) {
        refreshNativeAd(loader);
    }

    public static void launchRetryLoad(ADGNativeAdLoader loader) {
        retryLoad(loader);
    }

    public static void handleRequestResult(ADGNativeAdLoader loader, int generation, Result result) {
        onCoroutineResult(loader, generation, result);
    }

    private static void retryLoad(ADGNativeAdLoader loader) {
        CoroutineLauncher.launch(loader.coroutineScope, null, null, new LoaderEventBlock(loader, null, (byte) 0), 3);
    }

    // --- タイマー ---

    private void setRotationTimer(long delayMillis) {
        // The existing timer is always cancelled first, so a non-positive delay leaves no timer at
        // all; e.g. 30000 schedules a LoaderTask after 30000 ms, while 0 or -1 only logs a
        // warning.
        this.refreshTimer.cancelIfScheduled();
        if (delayMillis > 0) {
            this.logger.getLogger().debug("Set rotation timer: " + delayMillis + "ms");
            this.refreshTimer.cancelAndSchedule(delayMillis, new LoaderTask(this, (byte) 1));
        } else {
            this.logger.getLogger().warn("Rotation timer is not set because delay is less than or equal to 0.");
        }
    }

    private static void refreshNativeAd(ADGNativeAdLoader loader) {
        CoroutineLauncher.launch(loader.coroutineScope, null, null, new LoaderEventBlock(loader, null, (byte) 1), 3);
    }

    private static void onCoroutineResult(ADGNativeAdLoader loader, int generation, Result result) {
        Objects.requireNonNull(result);
        CoroutineLauncher.launch(loader.coroutineScope, null, null, new RequestResultBlock(generation, loader, result, null), 3);
    }

    /**
     * Stops the ad before destroying its controller, then nulls both; when nothing is loaded it
     * only sets both references to null.
     */
    private void releaseCurrentAd() {
        if (this.nativeAd != null) {
            this.nativeAd.stop();
        }
        this.nativeAd = null;
        ADGNativeAdController currentAdController = this.adController;
        if (currentAdController != null) {
            currentAdController.destroy();
        }
        this.adController = null;
    }

    /**
     * Failures are dropped without notice when no listener is set.
     */
    private void notifyFailure(ADGConsts.ADGErrorCode errorCode) {
        ADGNativeAdLoaderListener delegate = this.listener;
        if (delegate != null) {
            delegate.onNativeAdFailed(errorCode);
        }
    }
}
