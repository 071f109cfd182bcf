/*
 * Drives one house VAST ad through prepare, load, show and teardown, and guards every mutable
 * field with stateLock. load runs a pipeline job in the background: reachability check, parse,
 * aggregate, plan selection, then resource fetch alongside optional measurement preparation.
 * finishLoad commits the outcome only if the same load generation is still current. show builds a
 * session keyed by placement, engine serial and generation, registers it, arms an attach watchdog
 * and launches the player. Player events come back through PlayerSink, are reduced to effects and
 * handler notifications under the lock, and are then run outside it; invalidate ends the engine
 * for good.
 */
package jp.obnotia.sscore.housevast.engine

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.HouseVASTFormatSpec
import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.housevast.HouseVASTRewardTiming
import jp.obnotia.sscore.housevast.SSCoreHouseVASTAdParameters
import jp.obnotia.sscore.housevast.SSCoreHouseVASTClickThroughIntercepting
import jp.obnotia.sscore.housevast.SSCoreHouseVASTConfiguration
import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementProviding
import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementSession
import jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement
import jp.obnotia.sscore.housevast.SSCoreVASTBeaconEvent
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregatedAd
import jp.obnotia.sscore.housevast.player.HouseVASTClickKind
import jp.obnotia.sscore.housevast.player.HouseVASTLoadedResources
import jp.obnotia.sscore.housevast.player.HouseVASTModalKind
import jp.obnotia.sscore.housevast.player.HouseVASTPlayerCommand
import jp.obnotia.sscore.housevast.player.HouseVASTPlayerContexts
import jp.obnotia.sscore.housevast.player.HouseVASTPlayerEvent
import jp.obnotia.sscore.housevast.player.HouseVASTPlayerSink
import jp.obnotia.sscore.housevast.player.HouseVASTSession
import jp.obnotia.sscore.housevast.player.HouseVASTSessionKey
import jp.obnotia.sscore.housevast.player.HouseVASTSessionOwner
import jp.obnotia.sscore.housevast.player.HouseVASTSessionRegistry
import jp.obnotia.sscore.housevast.selection.HouseVASTAdReportValues
import jp.obnotia.sscore.housevast.selection.HouseVASTEndCardSource
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan
import jp.obnotia.sscore.housevast.selection.HouseVASTSelectionContext
import jp.obnotia.sscore.housevast.tracking.HouseVASTEffect
import jp.obnotia.sscore.housevast.tracking.HouseVASTNotification
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackContext
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackEvent
import jp.obnotia.sscore.housevast.tracking.HouseVASTTrackingState
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediationParameter
import jp.obnotia.sscore.vast.model.VerificationExtension
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Unless told otherwise, the format allows skipping and pays the completion reward when playback
 * ends. The pipeline can be swapped so every external step (launchers, parser, reducer, senders,
 * executors, watchdogs) is supplied from outside. As a HouseVASTSessionOwner, the engine answers
 * sessions that ask whether their key is still the live one.
 */
internal class HouseVASTEngine @JvmOverloads constructor(
    context: Context,
    configuration: SSCoreHouseVASTConfiguration,
    parameters: SSCoreHouseVASTAdParameters,
    private val formatSpec: HouseVASTFormatSpec =
        HouseVASTFormatSpec(
            allowsSkip = true,
            issuesCompletionReward = true,
            rewardTiming = HouseVASTRewardTiming.ON_PLAYBACK_END,
        ),
    private val pipeline: HouseVASTPipeline = HouseVASTPipeline.live(),
) : HouseVASTSessionOwner {
    /**
     * Keeps the application context when there is one, so a long-running load does not hold on to
     * an Activity; if applicationContext is null, it falls back to the context passed in.
     */
    private val appContext = context.applicationContext ?: context
    private val adNetworkNameBase = configuration.adNetworkNameBase
    private val optOutFallbackURL = configuration.optOutFallbackURL
    /**
     * Fixed at construction and handed to every plan selection through the selection context built
     * in runLoad.
     */
    private val adReportValues =
        HouseVASTAdReportValues(
            crid = parameters.crid,
            adnwid = parameters.adnwid,
            dspid = parameters.dspid,
            seat = parameters.seat,
            sdkVersion = configuration.adReportSDKVersion,
        )
    /**
     * Taken once per engine, so session keys from two engines differ even when the placement and
     * generation match.
     */
    private val mediationSerial = HouseVASTSessionKey.nextMediationSerial()
    /**
     * Guards every mutable field below. Each locked section starts with raceHookForTesting, and no
     * app callback, tracking send or player call runs while the lock is held.
     */
    private val stateLock = Any()

    /**
     * Set by prepare and cleared only by invalidate. load refuses to start without it, and show
     * needs it to build the session key.
     */
    private var preparedConfig: PreparedConfig? = null

    /**
     * Volatile so getters can read it without the lock. Every write happens inside stateLock.
     */
    @Volatile
    var state: HouseVASTLoadState = HouseVASTLoadState.NOT_RUN
        private set

    /**
     * Goes up by one each time load actually starts a job. Background work carries the value it
     * started with, and any result whose generation no longer matches is ignored.
     */
    @Volatile
    internal var generation: Long = 0L
        private set
    /**
     * These three belong to the load in flight. The handler is taken out once, the flag's
     * compareAndSet lets only one outcome commit, and the token lets invalidate cancel the job.
     */
    private var loadResultHandler: ((HouseVASTError?) -> Unit)? = null
    private var loadResultFlag: AtomicBoolean? = null
    private var loadToken: HouseVASTCancellable? = null

    /**
     * Holds the result of the last successful load. prepare and invalidate clear it; the Loaded
     * identity is also checked before verification tracking is sent.
     */
    @Volatile
    private var loaded: Loaded? = null

    @Volatile
    var resolvedAdNetworkName: String? = null
        private set

    /**
     * Records the latest error together with "load" or "show". lastError and lastErrorMethodName
     * read it. prepare and invalidate clear it.
     */
    @Volatile
    var lastFailure: LastError? = null
        private set
    /**
     * Read under the lock and nulled by invalidate, so a measurement step that starts after
     * teardown finds no provider.
     */
    private var measurementProvider: SSCoreHouseVASTMeasurementProviding? =
        configuration.measurementProvider
    private var clickThroughInterceptor: SSCoreHouseVASTClickThroughIntercepting? =
        configuration.clickThroughInterceptor

    /**
     * The fields from here to measurementLoaded describe the current show. show resets them all,
     * and the three terminal paths (close, attach timeout, launch failure) clear the session, key
     * and watchdog.
     */
    private var activeSession: HouseVASTSession? = null
    private var activeSessionKey: HouseVASTSessionKey? = null
    private var attachWatchdog: HouseVASTWatchdog? = null
    private var attachedFlag: Boolean = false
    private var showHandlers: HouseVASTShowHandlers? = null
    private var playbackContext: HouseVASTPlaybackContext? = null
    /**
     * Each of these flags makes one handler call happen at most once per show; defectReported also
     * blocks open, end-of-playback and a second failure after any failure.
     */
    private var openReported: Boolean = false
    private var playbackEnded: Boolean = false
    private var completeReported: Boolean = false
    private var closeReported: Boolean = false
    /**
     * Stays null until the reducer emits a Close notification carrying its own clicked value. The
     * close handler prefers that value and otherwise falls back to clicked.
     */
    private var closeAdClicked: Boolean? = null
    private var clicked: Boolean = false
    private var defectReported: Boolean = false
    /**
     * Until the reducer emits MeasureLoaded in this show, Measure and MeasureStart effects are
     * dropped when the plan has measurement.
     */
    private var measurementLoaded: Boolean = false

    /**
     * Runs at the top of every stateLock section, so tests can interleave work at exact points.
     */
    @Volatile
    internal var raceHookForTesting: Runnable? = null

    val currentMeasurementProvider: SSCoreHouseVASTMeasurementProviding?
        get() = synchronized(stateLock) { measurementProvider }

    val lastError: HouseVASTError?
        get() = lastFailure?.error

    val lastErrorMethodName: String?
        get() = lastFailure?.methodName

    val renderPlan: HouseVASTRenderPlan?
        get() = loaded?.plan

    val trackingState: HouseVASTTrackingState?
        get() = loaded?.tracking

    internal val stateLockForTesting: Any
        get() = stateLock

    /**
     * Stores a new VAST configuration and resets load results to NOT_RUN. It is ignored while
     * destroyed, loading or showing. A null or empty vastXML throws IllegalArgumentException
     * before any field changes, so the previous state stays in place.
     */
    fun prepare(parameter: SSCoreRewardedAdMediationParameter) {
        synchronized(stateLock) {
            raceHookForTesting?.run()

            val currentState = state
            if (currentState == HouseVASTLoadState.DESTROYED ||
                currentState == HouseVASTLoadState.LOADING ||
                currentState == HouseVASTLoadState.SHOWING
            ) {
                return
            }

            val vastXML = parameter.vastXML
            require(!vastXML.isNullOrEmpty()) {
                "vastXML is empty."
            }

            preparedConfig =
                PreparedConfig(
                    vastXML = vastXML,
                    landingURL = parameter.landingURL,
                    placementId = parameter.placementID,
                )
            loaded = null
            resolvedAdNetworkName = null
            lastFailure = null
            state = HouseVASTLoadState.NOT_RUN
        }
    }

    /**
     * Returns false for a null URL or before a load succeeds. Otherwise the pipeline checks the
     * URL against the loaded tracking state for that beacon kind.
     */
    fun isDefinedInVAST(
        urlString: String?,
        kind: SSCoreVASTBeaconEvent,
    ): Boolean {
        if (urlString == null) return false
        return loaded?.tracking?.let { tracking ->
            pipeline.isDefinedInVAST(urlString, kind, tracking)
        } ?: false
    }

    /**
     * Starts a load only from NOT_RUN with a prepared config. Any other case calls completion
     * right away with InvalidState naming the state; for example, a second call during a load
     * reports "unexpected state: LOADING". The completion is called exactly once, either here or
     * from finishLoad.
     */
    fun load(completion: (HouseVASTError?) -> Unit) {
        val launchedLoad: Pair<Long, PreparedConfig>?
        val rejectionState: HouseVASTLoadState?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            val prepared = preparedConfig
            val currentState = state

            // Bumping the generation and arming a fresh flag here means any earlier job's
            // finishLoad no longer matches.
            if (currentState == HouseVASTLoadState.NOT_RUN && prepared != null) {
                state = HouseVASTLoadState.LOADING
                generation += 1
                loadResultHandler = completion
                loadResultFlag = AtomicBoolean(false)
                launchedLoad = Pair(generation, prepared)
                rejectionState = null
            } else {
                rejectionState = state
                launchedLoad = null
            }
        }

        // The rejection callback runs outside the lock, and a RuntimeException from it is logged,
        // not rethrown.
        if (launchedLoad == null) {
            val loadRejectionCompletion = completion
            try {
                loadRejectionCompletion.invoke(
                    HouseVASTError.InvalidState(
                        "load() was called from an unexpected state: $rejectionState.",
                    ),
                )
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: loadRejectionCompletion threw. (${thrown.javaClass.simpleName})",
                )
            }
            return
        }

        val targetGeneration = launchedLoad.first
        val targetConfig = launchedLoad.second
        // The job holds the engine only weakly. If the engine is collected first, the job does
        // nothing and the completion is never called.
        val engineReference = WeakReference(this)

        val cancellable =
            try {
                // The first lambda handles a throwable that escapes the job and turns it into a
                // ResourceLoad failure for the same generation. The second runs the pipeline and
                // commits the result.
                pipeline.loadLauncher.launch(
                    { thrown ->
                        engineReference.get()?.finishLoad(
                            generation = targetGeneration,
                            outcome = LoadOutcome.Failure(uncaughtLoadError(thrown)),
                        )
                    },
                ) {
                    val engine = engineReference.get()
                    if (engine != null) {
                        engine.finishLoad(
                            generation = targetGeneration,
                            outcome = engine.runLoad(
                                generation = targetGeneration,
                                prepared = targetConfig,
                            ),
                        )
                    }
                }
            } catch (thrown: RuntimeException) {
                // If the launch itself throws, the load fails at once through the normal commit
                // path, so the completion still runs once.
                finishLoad(
                    generation = targetGeneration,
                    outcome = LoadOutcome.Failure(uncaughtLoadError(thrown)),
                )
                return
            }

        // The job may already have finished, or invalidate may have run, before this point. The
        // token is kept only if this generation is still loading; otherwise it is cancelled. For
        // example, a job that committed on the calling thread leaves state at LOADED, so the token
        // is cancelled.
        val shouldCancel =
            synchronized(stateLock) {
                raceHookForTesting?.run()

                val cancel =
                    state != HouseVASTLoadState.LOADING ||
                        generation != targetGeneration

                if (!cancel) {
                    loadToken = cancellable
                }
                cancel
            }

        if (shouldCancel) {
            cancellable.cancel()
        }
    }

    /**
     * Shows the loaded ad. Session setup happens under the lock; rejection, registration, watchdog
     * and player launch happen outside it. Every failure path reports through handlers.failure, or
     * through the failure/close events the player sends later.
     */
    fun show(
        activity: Activity,
        handlers: HouseVASTShowHandlers,
    ) {
        val showSession: HouseVASTSession?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            val sessionLoaded = loaded
            val prepared = preparedConfig
            if (state == HouseVASTLoadState.LOADED && sessionLoaded != null && prepared != null) {
                // If the pipeline throws here, the context stays null and reducePlaybackEvents
                // returns no effects for the whole show. Handler notifications that come from
                // reducer effects then never fire.
                val initialPlaybackContext =
                    try {
                        pipeline.initialPlaybackContext()
                    } catch (thrown: RuntimeException) {
                        SSCoreLogger.DEFAULT.error(
                            "HouseVASTEngine: the initial playback context threw. (${thrown.javaClass.simpleName})",
                        )
                        null
                    }
                // Moves to SHOWING and resets every per-show flag, so a ad shown again after a
                // re-prepare and reload starts clean.
                state = HouseVASTLoadState.SHOWING
                showHandlers = handlers
                openReported = false
                playbackEnded = false
                completeReported = false
                closeReported = false
                closeAdClicked = null
                clicked = false
                defectReported = false
                measurementLoaded = false
                attachedFlag = false
                playbackContext = initialPlaybackContext

                // The key ties player events to this exact engine, placement and load generation;
                // isCurrentKey compares against it.
                val key =
                    HouseVASTSessionKey(
                        placementID = prepared.placementId,
                        mediationSerial = mediationSerial,
                        generation = generation,
                    )
                showSession =
                    HouseVASTSession(
                        key,
                        sessionLoaded.plan,
                        sessionLoaded.resources,
                        this@HouseVASTEngine,
                        sessionLoaded.prepared,
                    )
                activeSession = showSession
                activeSessionKey = key
            } else {
                showSession = null
            }
        }

        // recordShowError does not overwrite lastFailure while showing or destroyed, so a stray
        // show() during playback leaves the running show's error untouched.
        if (showSession == null) {
            val error = HouseVASTError.InvalidState("show() was called while the ad is not loaded.")
            recordShowError(error)
            val showRejectionFailureHandler = handlers.failure
            try {
                showRejectionFailureHandler.invoke(error)
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: failureHandler threw. (${thrown.javaClass.simpleName})",
                )
            }
            return
        }

        // The sink goes onto the session before registration, so events the player sends once it
        // finds the session already have a route back.
        val sink = PlayerSink(this, showSession.key)
        showSession.setSink(sink)

        // If the registry refuses the session, the show fails as an activity launch error with no
        // cause, and the session is cleaned up non-terminally.
        if (!HouseVASTSessionRegistry.register(showSession)) {
            failActivityLaunch(
                key = showSession.key,
                error = HouseVASTError.ActivityLaunch(null),
            )
            return
        }

        // invalidate or another terminal path can run between the lock sections. If this session
        // is no longer active, it is torn down without calling any handler.
        if (!isActiveSession(showSession)) {
            runCleanup(Cleanup(session = showSession, watchdog = null), terminal = false)
            return
        }

        // Armed before the launch, so an attach that happens while the launch call is still
        // running is already seen by the listener.
        armAttachWatchdog(showSession)

        try {
            pipeline.launcher.launch(activity, showSession)
        } catch (thrown: RuntimeException) {
            SSCoreLogger.DEFAULT.error(
                "HouseVASTEngine: failed to start the house VAST player. (${thrown.javaClass.simpleName})",
            )
            failActivityLaunch(
                key = showSession.key,
                error = HouseVASTError.ActivityLaunch(thrown),
            )
            return
        }

        // Checked again after launch, since the session may have been ended while the player was
        // starting.
        if (!isActiveSession(showSession)) {
            runCleanup(Cleanup(session = showSession, watchdog = null), terminal = false)
        }
    }

    override fun isCurrentSession(key: HouseVASTSessionKey): Boolean {
        synchronized(stateLock) {
            raceHookForTesting?.run()
            return isCurrentKey(key)
        }
    }

    /**
     * Runs on the load launcher. The first failing step ends the load. Reachability, parse and
     * aggregate failures return directly. Selection and resource failures go through failLoad,
     * which can also send the ad's VAST error URLs. The second argument of Network is passed as
     * true in the reachability case.
     */
    internal suspend fun runLoad(
        generation: Long,
        prepared: PreparedConfig,
    ): LoadOutcome {
        if (!pipeline.isReachable(appContext)) {
            return LoadOutcome.Failure(HouseVASTError.Network(null, true))
        }

        val vast =
            when (val parsed = pipeline.parse(prepared.vastXML)) {
                is HouseVASTResult.Failure -> return LoadOutcome.Failure(parsed.error)
                is HouseVASTResult.Success -> parsed.value
            }

        val aggregatedAd =
            when (val aggregated = pipeline.aggregate(vast)) {
                is HouseVASTResult.Failure -> return LoadOutcome.Failure(aggregated.error)
                is HouseVASTResult.Success -> aggregated.value
            }

        val selectionContext =
            HouseVASTSelectionContext(
                pipeline.mediaSupport(appContext),
                prepared.landingURL,
                adNetworkNameBase,
                optOutFallbackURL,
                adReportValues,
                formatSpec,
            )

        val selectedPlan =
            when (val selected = pipeline.select(aggregatedAd, selectionContext)) {
                is HouseVASTResult.Failure -> return failLoad(generation, aggregatedAd, selected.error)
                is HouseVASTResult.Success -> selected.value
            }

        // The ad report carries the original VAST XML.
        val plan =
            selectedPlan.copy(
                adReport = selectedPlan.adReport.copy(vastXML = prepared.vastXML),
            )

        val fetched =
            when (val result = loadResourcesPreparingMeasurement(generation, plan)) {
                is HouseVASTResult.Failure -> return failLoad(generation, aggregatedAd, result.error)
                is HouseVASTResult.Success -> result.value
            }

        val tracking =
            pipeline.makeTrackingState(
                aggregatedAd,
                plan.playback.progressTrackings,
                plan.iconClickTrackings,
            )
        return LoadOutcome.Success(
            plan = plan,
            resources = fetched.resources,
            tracking = tracking,
            prepared = fetched.preparedMeasurement,
        )
    }

    /**
     * Loads the plan's resources while measurement preparation runs in a child coroutine. If
     * resources fail, the preparation is cancelled and the failure returned. If they succeed, the
     * result waits for the preparation; it is bounded by a 2000 ms watchdog.
     */
    private suspend fun loadResourcesPreparingMeasurement(
        generation: Long,
        plan: HouseVASTRenderPlan,
    ): HouseVASTResult<FetchedResources> =
        coroutineScope {
            val preparedMeasurement =
                async { prepareMeasurementIfNeeded(generation, plan.verifications) }

            when (val resources = pipeline.loadResources(appContext, plan)) {
                is HouseVASTResult.Failure -> {
                    preparedMeasurement.cancel()
                    HouseVASTResult.Failure(resources.error)
                }

                is HouseVASTResult.Success ->
                    HouseVASTResult.Success(
                        FetchedResources(resources.value, preparedMeasurement.await()),
                    )
            }
        }

    /**
     * Returns null when there is no provider, when this generation is no longer loading, or when
     * no verification has a usable JavaScript resource URL. Otherwise it waits for the provider's
     * result.
     */
    private suspend fun prepareMeasurementIfNeeded(
        generation: Long,
        verifications: List<VerificationExtension>,
    ): SSCoreHouseVASTPreparedMeasurement? {
        val provider =
            synchronized(stateLock) {
                raceHookForTesting?.run()

                val current = measurementProvider
                if (state != HouseVASTLoadState.LOADING || this.generation != generation) {
                    null
                } else {
                    current
                }
            } ?: return null

        val measurementExtensions = measurableVerifications(verifications)
        if (measurementExtensions.isEmpty()) {
            return null
        }
        return awaitPreparedMeasurement(
            generation = generation,
            provider = provider,
            extensions = measurementExtensions,
        )
    }

    /**
     * Commits a load outcome at most once. It must still be LOADING with the same generation, and
     * the flag's compareAndSet must win. A stale or duplicate call changes nothing and calls
     * nobody. The completion runs after the lock is released, and a RuntimeException from it is
     * only logged.
     */
    internal fun finishLoad(
        generation: Long,
        outcome: LoadOutcome,
    ) {
        var result: (() -> Unit)? = null
        synchronized(stateLock) {
            raceHookForTesting?.run()

            // Once invalidate has cleared the flag to null, this is false, so a load cancelled by
            // teardown never calls its completion.
            val shouldFinish =
                state == HouseVASTLoadState.LOADING &&
                    generation == this.generation &&
                    (loadResultFlag?.compareAndSet(false, true) ?: false)
            if (shouldFinish) {
                val completion = loadResultHandler
                loadResultHandler = null
                loadToken = null

                when (outcome) {
                    is LoadOutcome.Failure -> {
                        state = HouseVASTLoadState.LOAD_FAILED
                        lastFailure = LastError(outcome.error, "load")

                        result = completion?.let {
                            {
                                it.invoke(outcome.error)
                            }
                        }
                    }

                    is LoadOutcome.Success -> {
                        loaded =
                            Loaded(
                                plan = outcome.plan,
                                resources = outcome.resources,
                                tracking = outcome.tracking,
                                prepared = outcome.prepared,
                            )
                        resolvedAdNetworkName = outcome.plan.adNetworkName
                        state = HouseVASTLoadState.LOADED

                        result = completion?.let {
                            {
                                it.invoke(null)
                            }
                        }
                    }
                }
            }
        }

        // Logged only when a failure was actually committed. Stale failures from an older
        // generation are silent.
        if (result != null && outcome is LoadOutcome.Failure) {
            SSCoreLogger.DEFAULT.warn(
                "HouseVASTEngine: failed to load the house VAST. (${
                    outcome.error::class.java.simpleName
                })",
            )
        }

        result?.let {
            try {
                it.invoke()
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: loadCompletion threw. (${thrown.javaClass.simpleName})",
                )
            }
        }
    }

    /**
     * Reports whether the given generation is the load in progress. Background steps use it to
     * stop side effects once the load has been superseded or torn down.
     */
    private fun isLoadingGeneration(generation: Long): Boolean {
        synchronized(stateLock) {
            raceHookForTesting?.run()

            return state == HouseVASTLoadState.LOADING &&
                generation == this.generation
        }
    }

    /**
     * Always returns the given failure. While the generation is still loading, it also resolves
     * the ad's error URLs for the error's VAST code from a fresh tracking state with no progress
     * or icon trackings, and sends them. Exceptions in either step are logged and swallowed.
     */
    private fun failLoad(
        generation: Long,
        aggregatedAd: HouseVASTAggregatedAd,
        error: HouseVASTError,
    ): LoadOutcome.Failure {
        if (isLoadingGeneration(generation)) {
            val errorTracking =
                try {
                    pipeline
                        .makeTrackingState(
                            aggregatedAd,
                            emptyList(),
                            emptyList(),
                        ).errorUrls(error.vastErrorCode)
                } catch (thrown: RuntimeException) {
                    SSCoreLogger.DEFAULT.error(
                        "HouseVASTEngine: failed to resolve the error tracking. (${thrown.javaClass.simpleName})",
                    )
                    emptyList()
                }

            if (errorTracking.isNotEmpty()) {
                try {
                    pipeline.trackingSender.send(errorTracking)
                } catch (thrown: RuntimeException) {
                    SSCoreLogger.DEFAULT.error(
                        "HouseVASTEngine: failed to send the tracking. (${thrown.javaClass.simpleName})",
                    )
                }
            }
        }

        return LoadOutcome.Failure(error)
    }

    /**
     * Entry point for player events delivered through PlayerSink. Under the lock it ignores events
     * for a stale key, updates flags, reduces the event and chooses notifications. It then hands
     * the step to dispatchStep outside the lock.
     */
    internal fun handlePlayerEvent(
        key: HouseVASTSessionKey,
        event: HouseVASTPlayerEvent,
    ) {
        val step: Step?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            if (!isCurrentKey(key)) {
                step = null
            } else {
                when (event) {
                    is HouseVASTPlayerEvent.EndPlayback -> {
                        // After a failure, end-of-playback no longer sets playbackEnded, so the
                        // completion handler cannot fire for a show that already reported a
                        // defect.
                        if (!defectReported) {
                            playbackEnded = true
                        }
                    }
                    is HouseVASTPlayerEvent.Click -> {
                        clicked = true
                    }
                    else -> Unit
                }

                // The reducer runs before notifications are decided, because Open, Complete and
                // close-click values come from the Notify effects it emits.
                val playbackEvents = toPlaybackEvents(event)
                val effects = reducePlaybackEvents(playbackEvents)

                val notifications = mutableListOf<Notification>()
                decideNotificationsLocked(
                    event = event,
                    effects = effects,
                    notifications = notifications,
                )

                // A failure ends the session only before the ad was reported as opened.
                val hasTerminalClose =
                    event is HouseVASTPlayerEvent.Close ||
                        (event is HouseVASTPlayerEvent.Fail && !openReported)
                // Taken before a terminal close clears activeSession, so the step can still run
                // effects against the session that is ending.
                val stepLoaded = loaded
                val stepSession = activeSession
                // A close, or a failure before open, moves the engine to FINISHED and detaches the
                // handlers, context, session and watchdog. Later events with this key are then
                // ignored, and the captured cleanup runs only after this step's effects and
                // notifications.
                val cleanup =
                    if (hasTerminalClose) {
                        state = HouseVASTLoadState.FINISHED
                        showHandlers = null
                        playbackContext = null
                        val currentCleanup =
                            Cleanup(
                                session = activeSession,
                                watchdog = attachWatchdog,
                            )
                        activeSession = null
                        activeSessionKey = null
                        attachWatchdog = null
                        currentCleanup
                    } else {
                        null
                    }

                step =
                    Step(
                        effects = effects,
                        notifications = notifications,
                        loaded = stepLoaded,
                        session = stepSession,
                        cleanup = cleanup,
                    )
            }
        }

        if (step == null) return
        dispatchStep(key, step)
    }

    /**
     * Feeds events the engine makes up itself (modal present and dismiss around a click-through)
     * into the reducer for the current session. Only open, complete and close-flag facts can come
     * out; failure and close handlers never do, and no cleanup is scheduled.
     */
    private fun dispatchPlaybackEvents(
        key: HouseVASTSessionKey,
        events: List<HouseVASTPlaybackEvent>,
    ) {
        val step: Step?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            step =
                if (!isCurrentKey(key)) {
                    null
                } else {
                    val effects = reducePlaybackEvents(events)
                    val notifications = mutableListOf<Notification>()
                    decideFactNotificationsLocked(
                        effects = effects,
                        notifications = notifications,
                    )
                    Step(
                        effects = effects,
                        notifications = notifications,
                        loaded = loaded,
                        session = activeSession,
                        cleanup = null,
                    )
                }
        }

        if (step == null) return
        dispatchStep(key, step)
    }

    /**
     * Runs a step outside the lock in a fixed order. First come non-command effects such as
     * tracking and measurement. Then the app's handlers, each guarded so one that throws does not
     * stop the rest. Then player commands. Last, any cleanup.
     */
    private fun dispatchStep(
        key: HouseVASTSessionKey,
        step: Step,
    ) {
        runEffects(key, step, commands = false)

        for (notification in step.notifications) {
            val label = notification.label
            try {
                notification.block.invoke()
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: $label threw. (${thrown.javaClass.simpleName})",
                )
            }
        }

        runEffects(key, step, commands = true)

        step.cleanup?.let { cleanup ->
            runCleanup(cleanup, terminal = false)
        }
    }

    /**
     * Must be called under the lock. It feeds events through the pipeline reducer one by one,
     * carrying the playback context forward. It returns nothing if the show has no context, no
     * loaded ad or no playback plan. If the reducer throws, later events are skipped, while
     * effects already gathered and the context reached so far are kept.
     */
    private fun reducePlaybackEvents(events: List<HouseVASTPlaybackEvent>): List<HouseVASTEffect> {
        var context = playbackContext ?: return emptyList()
        val stepLoaded = loaded ?: return emptyList()
        val basePlan = stepLoaded.plan.playback ?: return emptyList()

        // A live measurement session on the session forces hasMeasurement on, even if the plan was
        // built without it.
        val playback =
            if (activeSession?.measurementSession != null && !basePlan.hasMeasurement) {
                basePlan.copy(hasMeasurement = true)
            } else {
                basePlan
            }

        val allEffects = mutableListOf<HouseVASTEffect>()
        for (event in events) {
            val transition =
                try {
                    pipeline.reduce(context, event, playback, formatSpec)
                } catch (thrown: RuntimeException) {
                    SSCoreLogger.DEFAULT.error(
                        "HouseVASTEngine: the playback reducer threw. (${thrown.javaClass.simpleName})",
                    )
                    break
                }

            context = transition.first
            var effects = transition.second

            // Measure and MeasureStart survive only after MeasureLoaded has been seen in this
            // show. For example, [MeasureLoaded, MeasureStart] keeps both, but [MeasureStart,
            // MeasureLoaded] drops the start, because the flag is set only when MeasureLoaded is
            // reached.
            if (playback.hasMeasurement) {
                val filteredEffects = mutableListOf<HouseVASTEffect>()
                for (effect in effects) {
                    val shouldKeep =
                        if (effect == HouseVASTEffect.MeasureLoaded) {
                            measurementLoaded = true
                            true
                        } else if (effect is HouseVASTEffect.Measure || effect is HouseVASTEffect.MeasureStart) {
                            measurementLoaded
                        } else {
                            true
                        }
                    if (shouldKeep) {
                        filteredEffects.add(effect)
                    }
                }
                effects = filteredEffects
            }

            allEffects.addAll(effects)
        }

        // The context is saved only after the loop, so the next call continues from the last event
        // reduced without error.
        playbackContext = context
        return allEffects
    }

    /**
     * Must be called under the lock. A Fail event produces only the failure handler, once per
     * show, and records the error as a show failure unless destroyed. Any other event first gets
     * the fact notifications from the reducer's effects, and then the close handler for the first
     * Close.
     */
    private fun decideNotificationsLocked(
        event: HouseVASTPlayerEvent,
        effects: List<HouseVASTEffect>,
        notifications: MutableList<Notification>,
    ) {
        val handlers = showHandlers ?: return

        if (event is HouseVASTPlayerEvent.Fail) {
            if (defectReported) return
            defectReported = true
            val error = event.error
            if (state != HouseVASTLoadState.DESTROYED) {
                lastFailure = LastError(error, "show")
            }
            notifications.add(
                Notification("failureHandler") {
                    handlers.failure(error)
                },
            )
            return
        }

        decideFactNotificationsLocked(effects, notifications)

        if (event is HouseVASTPlayerEvent.Close && !closeReported) {
            closeReported = true
            // The reducer's own clicked value wins over the local flag. If it emitted
            // Close(adClicked = false) earlier, the handler gets false even after a click event.
            val adClicked =
                closeAdClicked
                    ?: clicked
            notifications.add(
                Notification("closeHandler") {
                    handlers.close(adClicked)
                },
            )
        }
    }

    /**
     * Must be called under the lock. Open fires once, and never after a defect. Complete fires
     * once, only when the format pays the completion reward and end of playback was seen. A Close
     * notification only records its clicked value for the later close handler.
     */
    private fun decideFactNotificationsLocked(
        effects: List<HouseVASTEffect>,
        notifications: MutableList<Notification>,
    ) {
        val handlers = showHandlers ?: return

        for (effect in effects.filterIsInstance<HouseVASTEffect.Notify>()) {
            when (val notification = effect.notification) {
                HouseVASTNotification.Open -> {
                    if (!openReported && !defectReported) {
                        openReported = true
                        notifications.add(
                            Notification("openHandler") {
                                handlers.open()
                            },
                        )
                    }
                }

                HouseVASTNotification.Complete -> {
                    if (
                        formatSpec.issuesCompletionReward &&
                        playbackEnded &&
                        !completeReported
                    ) {
                        completeReported = true
                        notifications.add(
                            Notification("completionHandler") {
                                handlers.complete()
                            },
                        )
                    }
                }

                is HouseVASTNotification.Close -> {
                    closeAdClicked = notification.adClicked
                }
            }
        }
    }

    /**
     * Runs either only Command effects or only the others, so dispatchStep can put the app
     * handlers between the two groups. Each effect is guarded, so one failure is logged and the
     * rest still run.
     */
    private fun runEffects(
        key: HouseVASTSessionKey,
        step: Step,
        commands: Boolean,
    ) {
        val filteredEffects =
            step.effects.filter { effect ->
                (effect is HouseVASTEffect.Command) == commands
            }

        for (effect in filteredEffects) {
            try {
                runEffect(key, effect, step)
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: failed to run a playback effect. (${thrown.javaClass.simpleName})",
                )
            }
        }
    }

    /**
     * Applies one effect against the session and loaded ad captured in the step, not the live
     * fields, so effects of a step that ended the show still reach that session.
     */
    private fun runEffect(
        key: HouseVASTSessionKey,
        effect: HouseVASTEffect,
        step: Step,
    ) {
        val measurement: SSCoreHouseVASTMeasurementSession? =
            step.session?.measurementSession

        when (effect) {
            is HouseVASTEffect.Command -> {
                handleCommand(key = key, command = effect.command, session = step.session)
            }

            is HouseVASTEffect.Notify -> {}

            is HouseVASTEffect.Track -> {
                // Asks the loaded tracking state for the URLs of this event and progress index.
                // Nothing is sent when there is no loaded ad or the list is empty.
                val urls = step.tracking?.tryConsume(effect.event, effect.progressIndex) ?: emptyList()
                if (urls.isNotEmpty()) {
                    pipeline.trackingSender.send(urls)
                }
            }

            is HouseVASTEffect.Measure -> {
                measurement?.sendVideoEvent(effect.event)
            }

            is HouseVASTEffect.MeasureStart -> {
                measurement?.start(effect.durationSec, effect.muted)
            }

            // Finishes measurement right here, unlike runCleanup, which posts the finish to the
            // main executor.
            HouseVASTEffect.MeasureFinish -> {
                step.session
                    ?.closeMeasurement()
                    ?.finishMeasurement()
            }

            // Reports loaded and impression to measurement. It does nothing without a loaded ad or
            // a measurement session. The skip offset in seconds is computed only when the player
            // contexts give a skip offset and the plan has one; otherwise it is false with 0.0.
            HouseVASTEffect.MeasureLoaded -> {
                val stepLoaded = step.loaded ?: return
                if (measurement == null) return
                val plan = stepLoaded.plan
                val hasPositiveSkip =
                    HouseVASTPlayerContexts.skipOffsetMs(plan) != null
                val skipOffset = plan.skipOffset
                val skipOffsetSec =
                    if (hasPositiveSkip && skipOffset != null) {
                        skipOffset.seconds(plan.durationSeconds)
                    } else {
                        0.0
                    }

                // Verification not executed is reported only when the loaded / impression call fails.
                measurement.loadedAndImpressionOccurred(
                    hasPositiveSkip,
                    skipOffsetSec,
                    SendMeasurementLoadedHandler(WeakReference(this), stepLoaded),
                )
            }

            // Sends the verificationNotExecuted URLs of the step's loaded ad, gated by the same
            // identity and state check as the posted variant.
            HouseVASTEffect.VerificationNotExecuted -> {
                val stepLoaded = step.loaded ?: return
                sendVerificationNotExecuted(stepLoaded)
            }
        }
    }

    /**
     * Turns reducer commands into player messages for the step's session. Without a session, the
     * command is dropped.
     */
    private fun handleCommand(
        key: HouseVASTSessionKey,
        command: HouseVASTPlayerCommand,
        session: HouseVASTSession?,
    ) {
        val oneSession = session ?: return

        when (command) {
            is HouseVASTPlayerCommand.OpenClickThrough -> {
                // For interceptable click-throughs, the interceptor is read under the lock and
                // called outside it; a throw counts as not handled. When it handles the URL, the
                // command never reaches the player. The player is either told to close, or the
                // reducer sees the modal open and close at once.
                if (command.interceptable) {
                    val url = command.url

                    val interceptor: SSCoreHouseVASTClickThroughIntercepting?

                    synchronized(stateLock) {
                        raceHookForTesting?.run()
                        interceptor = clickThroughInterceptor
                    }

                    val handled =
                        interceptor?.let {
                            try {
                                it.handleClickThrough(url)
                            } catch (thrown: RuntimeException) {
                                SSCoreLogger.DEFAULT.error(
                                    "HouseVASTEngine: clickThroughInterceptor threw. (${thrown.javaClass.simpleName})",
                                )
                                false
                            }
                        } ?: false

                    if (handled) {
                        if (isCurrentSession(key)) {
                            if (command.closeAfterOpen) {
                                oneSession.send(HouseVASTPlayerCommand.Close)
                            } else {
                                val kind = HouseVASTModalKind.CLICK_THROUGH
                                dispatchPlaybackEvents(
                                    key = key,
                                    events =
                                        listOf(
                                            HouseVASTPlaybackEvent.ModalPresented(kind),
                                            HouseVASTPlaybackEvent.ModalDismissed(kind),
                                        ),
                                )
                            }
                        }
                        return
                    }
                }

                // Not intercepted: the reducer is told the click-through modal is open before the
                // player is asked to open it. The current-key check guards against teardown in
                // between.
                dispatchPlaybackEvents(
                    key = key,
                    events =
                        listOf(
                            HouseVASTPlaybackEvent.ModalPresented(HouseVASTModalKind.CLICK_THROUGH),
                        ),
                )

                if (isCurrentSession(key)) {
                    oneSession.send(command)
                }
            }

            is HouseVASTPlayerCommand.OpenOptOut -> {
                // Opt-out goes straight to the player, with no modal events and no current-key
                // check.
                oneSession.send(command)
            }

            else -> {
                // Of the remaining commands, only Close, SendClickThroughRequest, ResumePlayback
                // and SwitchAutoInstall reach the player; anything else is dropped here.
                val forwardsToPlayer =
                    when (command) {
                        HouseVASTPlayerCommand.Close -> true
                        is HouseVASTPlayerCommand.SendClickThroughRequest -> true
                        HouseVASTPlayerCommand.ResumePlayback -> true
                        else -> command is HouseVASTPlayerCommand.SwitchAutoInstall
                    }

                if (forwardsToPlayer) {
                    oneSession.send(command)
                }
            }
        }
    }

    /**
     * Tears the engine down for good; calling it again does nothing. Under the lock it clears
     * every field. Clearing the load handler and flag means a pending load never calls its
     * completion. Outside the lock it cancels the load job and cleans up any session
     * non-terminally. No show handler is called.
     */
    fun invalidate() {
        val cancellable: HouseVASTCancellable?
        val cleanup: Cleanup?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            if (state == HouseVASTLoadState.DESTROYED) {
                return
            }

            state = HouseVASTLoadState.DESTROYED
            preparedConfig = null
            loadResultFlag = null
            loadResultHandler = null
            cancellable = loadToken
            loadToken = null
            loaded = null
            resolvedAdNetworkName = null
            lastFailure = null
            showHandlers = null
            playbackContext = null
            measurementProvider = null
            clickThroughInterceptor = null

            cleanup =
                Cleanup(
                    session = activeSession,
                    watchdog = attachWatchdog,
                )
            activeSession = null
            activeSessionKey = null
            attachWatchdog = null
        }

        cancellable?.cancel()

        cleanup?.let { currentCleanup ->
            runCleanup(currentCleanup, terminal = false)
        }
    }

    /**
     * Compares by identity, so a newer session for the same placement does not count as this one.
     */
    private fun isActiveSession(session: HouseVASTSession): Boolean {
        synchronized(stateLock) {
            raceHookForTesting?.run()
            return state == HouseVASTLoadState.SHOWING &&
                this.activeSession === session
        }
    }

    /**
     * Must be called with stateLock held. Outside SHOWING no key matches, so every event after a
     * terminal path is ignored.
     */
    private fun isCurrentKey(key: HouseVASTSessionKey): Boolean = state == HouseVASTLoadState.SHOWING && activeSessionKey == key

    private fun finishMeasurementQuietly(session: SSCoreHouseVASTMeasurementSession) {
        try {
            session.finishMeasurement()
        } catch (thrown: RuntimeException) {
            SSCoreLogger.DEFAULT.error(
                "HouseVASTEngine: failed to finish the measurement. (${thrown.javaClass.simpleName})",
            )
        }
    }

    /**
     * Finishing measurement is posted to the main executor. If posting throws, it is logged and
     * the finish is skipped.
     */
    private fun postMeasurementFinish(session: SSCoreHouseVASTMeasurementSession) {
        try {
            pipeline.mainExecutor.execute {
                finishMeasurementQuietly(session)
            }
        } catch (thrown: RuntimeException) {
            SSCoreLogger.DEFAULT.error(
                "HouseVASTEngine: failed to post the measurement finish. (${thrown.javaClass.simpleName})",
            )
        }
    }

    /**
     * Cancels the watchdog, removes the attach listener, closes measurement and posts its finish,
     * detaches the session, then unregisters it. Terminal is true only on attach timeout; detach
     * failures are logged and unregistering still happens.
     */
    private fun runCleanup(
        cleanup: Cleanup,
        terminal: Boolean,
    ) {
        cleanup.watchdog?.cancel()

        val session = cleanup.session ?: return
        session.setAttachListener(null)
        session.closeMeasurement()?.let { measurement ->
            postMeasurementFinish(measurement)
        }
        try {
            session.detach(terminal)
        } catch (thrown: RuntimeException) {
            SSCoreLogger.DEFAULT.error(
                "HouseVASTEngine: failed to detach the session. (${thrown.javaClass.simpleName})",
            )
        }
        HouseVASTSessionRegistry.unregister(session)
    }

    /**
     * The listener is set before isAttached is checked, so an attach that happens in between is
     * still seen. If the player has not attached, a 5000 ms watchdog is scheduled. It is kept only
     * if the key is still current and no attach was recorded in the meantime; otherwise it is
     * cancelled at once.
     */
    private fun armAttachWatchdog(session: HouseVASTSession) {
        val sessionKey = session.key
        session.setAttachListener(
            HouseVASTAttachListener {
                markAttached(sessionKey)
            },
        )

        if (session.isAttached) {
            markAttached(sessionKey)
            return
        }

        val watchdog: HouseVASTWatchdog =
            pipeline.watchdogScheduler.schedule(5_000L) {
                onAttachTimeout(sessionKey)
            }

        val shouldRetain =
            synchronized(stateLock) {
                raceHookForTesting?.run()
                val retain = isCurrentKey(sessionKey) && !attachedFlag
                if (retain) {
                    attachWatchdog = watchdog
                }
                retain
            }

        if (!shouldRetain) {
            watchdog.cancel()
        }
    }

    /**
     * Called when the player has not attached after 5000 ms. A stale key or a recorded attach
     * makes it a no-op. Otherwise the show ends as FINISHED with an AttachTimeout failure. The
     * watchdog field is cleared before the cleanup is built, so the firing watchdog is not
     * cancelled, and the session is detached terminally.
     */
    internal fun onAttachTimeout(key: HouseVASTSessionKey) {
        val timeout = HouseVASTError.AttachTimeout()
        val failureHandler: ((HouseVASTError) -> Unit)?
        val cleanup: Cleanup?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            if (!isCurrentKey(key) || attachedFlag) {
                failureHandler = null
                cleanup = null
            } else {
                attachWatchdog = null
                defectReported = true
                if (state != HouseVASTLoadState.DESTROYED) {
                    lastFailure = LastError(timeout, "show")
                }
                failureHandler = showHandlers?.failure
                state = HouseVASTLoadState.FINISHED
                showHandlers = null
                playbackContext = null
                cleanup =
                    Cleanup(
                        session = activeSession,
                        watchdog = attachWatchdog,
                    )
                activeSession = null
                activeSessionKey = null
                attachWatchdog = null
            }
        }

        if (cleanup != null) {
            SSCoreLogger.DEFAULT.warn("HouseVASTEngine: the house VAST player did not start within 5000ms.")
        }

        failureHandler?.let { handler ->
            try {
                handler.invoke(timeout)
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: failureHandler threw. (${thrown.javaClass.simpleName})",
                )
            }
        }

        cleanup?.let { currentCleanup -> runCleanup(currentCleanup, terminal = true) }
    }

    /**
     * Records that the player attached and cancels the pending watchdog outside the lock. A second
     * call finds the watchdog already gone, and a stale key changes nothing.
     */
    private fun markAttached(key: HouseVASTSessionKey) {
        val watchdog: HouseVASTWatchdog?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            if (!isCurrentKey(key)) {
                watchdog = null
            } else {
                attachedFlag = true
                watchdog = attachWatchdog
                attachWatchdog = null
            }
        }

        watchdog?.cancel()
    }

    /**
     * Ends a show whose player could not be registered or launched. It records the error, calls
     * the failure handler outside the lock, and cleans up non-terminally. For a key that is no
     * longer current it does nothing.
     */
    private fun failActivityLaunch(
        key: HouseVASTSessionKey,
        error: HouseVASTError.ActivityLaunch,
    ) {
        val failureHandler: ((HouseVASTError) -> Unit)?
        val cleanup: Cleanup?

        synchronized(stateLock) {
            raceHookForTesting?.run()

            if (!isCurrentKey(key)) {
                failureHandler = null
                cleanup = null
            } else {
                defectReported = true
                if (state != HouseVASTLoadState.DESTROYED) {
                    lastFailure = LastError(error, "show")
                }
                failureHandler = showHandlers?.failure
                state = HouseVASTLoadState.FINISHED
                showHandlers = null
                playbackContext = null
                cleanup =
                    Cleanup(
                        session = activeSession,
                        watchdog = attachWatchdog,
                    )
                activeSession = null
                activeSessionKey = null
                attachWatchdog = null
            }
        }

        failureHandler?.let { handler ->
            try {
                handler.invoke(error)
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: failureHandler threw. (${thrown.javaClass.simpleName})",
                )
            }
        }

        cleanup?.let { currentCleanup -> runCleanup(currentCleanup, terminal = false) }
    }

    /**
     * Records show rejections only outside SHOWING and DESTROYED, so an active show's failure
     * record and a destroyed engine's cleared state stay untouched.
     */
    private fun recordShowError(error: HouseVASTError) {
        synchronized(stateLock) {
            raceHookForTesting?.run()

            if (state != HouseVASTLoadState.SHOWING &&
                state != HouseVASTLoadState.DESTROYED
            ) {
                lastFailure = LastError(error, "show")
            }
        }
    }

    /**
     * Moves the verification-not-executed send onto the main executor. If posting throws, it is
     * logged and nothing is sent.
     */
    internal fun postVerificationNotExecuted(loaded: Loaded) {
        try {
            pipeline.mainExecutor.execute {
                sendVerificationNotExecuted(loaded)
            }
        } catch (thrown: RuntimeException) {
            SSCoreLogger.DEFAULT.error(
                "HouseVASTEngine: failed to post verificationNotExecuted. (${thrown.javaClass.simpleName})",
            )
        }
    }

    /**
     * Sends only while the same Loaded instance is current and the engine is showing or finished.
     * After a re-prepare, a reload or invalidate, the identity check fails and nothing goes out.
     */
    private fun sendVerificationNotExecuted(loaded: Loaded) {
        val shouldSend =
            synchronized(stateLock) {
                raceHookForTesting?.run()

                this.loaded === loaded &&
                    (state == HouseVASTLoadState.SHOWING || state == HouseVASTLoadState.FINISHED)
            }
        if (!shouldSend) return

        val urls = verificationNotExecutedUrls(loaded.plan.verifications)
        if (urls.isNotEmpty()) {
            try {
                pipeline.trackingSender.send(urls)
            } catch (thrown: RuntimeException) {
                SSCoreLogger.DEFAULT.error(
                    "HouseVASTEngine: failed to send the tracking. (${thrown.javaClass.simpleName})",
                )
            }
        }
    }

    /**
     * Runs on the main executor. If the generation is no longer loading, it settles with null
     * without asking the provider. A provider that throws settles with null and a warning;
     * otherwise the provider's callback settles with its result.
     */
    internal fun callPrepareMeasurement(
        generation: Long,
        provider: SSCoreHouseVASTMeasurementProviding,
        extensions: List<VerificationExtension>,
        settle: (SSCoreHouseVASTPreparedMeasurement?, String?) -> Unit,
    ) {
        if (!isLoadingGeneration(generation)) {
            settle(null, null)
            return
        }

        try {
            provider.prepareMeasurement(extensions) { prepared ->
                settle(prepared, null)
            }
        } catch (thrown: RuntimeException) {
            settle(null, "prepareMeasurement threw. (${thrown.javaClass.simpleName})")
        }
    }

    /**
     * Suspends until measurement preparation settles, or until a 2000 ms watchdog settles it with
     * null. The atomic flag lets only the first settle resume the continuation and cancel the
     * watchdog. Cancelling the coroutine cancels the watchdog too.
     */
    private suspend fun awaitPreparedMeasurement(
        generation: Long,
        provider: SSCoreHouseVASTMeasurementProviding,
        extensions: List<VerificationExtension>,
    ): SSCoreHouseVASTPreparedMeasurement? =
        suspendCancellableCoroutine { continuation ->
            val settledFlag = AtomicBoolean(false)
            val retainedWatchdog = AtomicReference<HouseVASTWatchdog?>(null)

            fun settle(
                prepared: SSCoreHouseVASTPreparedMeasurement?,
                warningMessage: String?,
            ) {
                if (!settledFlag.compareAndSet(false, true)) {
                    return
                }

                retainedWatchdog.getAndSet(null)?.cancel()
                warningMessage?.let(SSCoreLogger.DEFAULT::warn)
                continuation.resume(prepared)
            }

            continuation.invokeOnCancellation {
                retainedWatchdog.getAndSet(null)?.cancel()
            }

            try {
                val watchdog =
                    pipeline.watchdogScheduler.schedule(2_000L) {
                        settle(
                            prepared = null,
                            warningMessage = "prepareMeasurement did not settle in time.",
                        )
                    }
                // The watchdog could fire before it is stored here. The flag is checked again, so
                // a watchdog stored after settling is still cancelled.
                retainedWatchdog.set(watchdog)
                if (settledFlag.get()) {
                    retainedWatchdog.getAndSet(null)?.cancel()
                }

                pipeline.mainExecutor.execute {
                    callPrepareMeasurement(
                        generation = generation,
                        provider = provider,
                        extensions = extensions,
                        settle = ::settle,
                    )
                }
            } catch (thrown: RuntimeException) {
                settle(
                    prepared = null,
                    warningMessage =
                        "failed to schedule prepareMeasurement. (${
                            thrown.javaClass.simpleName
                        })",
                )
            }
        }

    /**
     * The result of runLoad: either everything show needs, or the error finishLoad records under
     * "load".
     */
    sealed interface LoadOutcome {
        class Success(
            val plan: HouseVASTRenderPlan,
            val resources: HouseVASTLoadedResources,
            val tracking: HouseVASTTrackingState,
            val prepared: SSCoreHouseVASTPreparedMeasurement? = null,
        ) : LoadOutcome

        class Failure(
            val error: HouseVASTError,
        ) : LoadOutcome
    }

    /**
     * A snapshot of the mediation parameter taken by prepare; vastXML is non-empty by then.
     */
    class PreparedConfig(
        val vastXML: String,
        val landingURL: String?,
        val placementId: String,
    )

    /**
     * Everything a successful load produced. Its identity is compared in
     * sendVerificationNotExecuted to tell whether it is still current.
     */
    class Loaded(
        val plan: HouseVASTRenderPlan,
        val resources: HouseVASTLoadedResources,
        val tracking: HouseVASTTrackingState,
        val prepared: SSCoreHouseVASTPreparedMeasurement?,
    )

    class FetchedResources(
        val resources: HouseVASTLoadedResources,
        val preparedMeasurement: SSCoreHouseVASTPreparedMeasurement?,
    )

    /**
     * An error paired with the public method it is reported for, "load" or "show".
     */
    class LastError(
        val error: HouseVASTError,
        val methodName: String,
    )

    /**
     * Captured under the lock when a show ends, and run by runCleanup after the lock is released.
     */
    class Cleanup(
        val session: HouseVASTSession?,
        val watchdog: HouseVASTWatchdog?,
    )

    /**
     * A deferred handler call; the label names the handler in the log if the call throws.
     */
    class Notification(
        val label: String,
        val block: () -> Unit,
    )

    /**
     * A snapshot taken under the lock of what one player event produced, so dispatchStep can run
     * it without the lock while fields keep changing.
     */
    class Step(
        val effects: List<HouseVASTEffect>,
        val notifications: List<Notification>,
        val loaded: Loaded?,
        val session: HouseVASTSession?,
        val cleanup: Cleanup?,
    ) {
        val tracking: HouseVASTTrackingState?
            get() = loaded?.tracking
    }

    /**
     * Passes player events to the engine it holds only weakly. Once the engine is collected,
     * events are dropped.
     */
    class PlayerSink(
        engine: HouseVASTEngine,
        private val key: HouseVASTSessionKey,
    ) : HouseVASTPlayerSink {
        private val engineRef = WeakReference(engine)

        override fun onEvent(event: HouseVASTPlayerEvent) {
            val engine = engineRef.get() ?: return
            engine.handlePlayerEvent(key, event)
        }
    }

    internal companion object {
        internal const val DETACH_CLOSES_ACTIVITY = false

        /**
         * Maps player events onto reducer events one to one, with two exceptions. Pause becomes
         * EnteredBackground and Resume becomes BecameActive. A web view end card also adds a click
         * of kind END_CARD_WEBVIEW after EndCardShown.
         */
        private fun toPlaybackEvents(event: HouseVASTPlayerEvent): List<HouseVASTPlaybackEvent> =
            when (event) {
                is HouseVASTPlayerEvent.Prepared ->
                    listOf(HouseVASTPlaybackEvent.Prepared(event.durationSec, event.muted))

                is HouseVASTPlayerEvent.Progress ->
                    listOf(HouseVASTPlaybackEvent.Progress(event.currentSec, event.durationSec))

                is HouseVASTPlayerEvent.EndPlayback ->
                    listOf(HouseVASTPlaybackEvent.Completed(event.durationSec))

                HouseVASTPlayerEvent.Skipped ->
                    listOf(HouseVASTPlaybackEvent.Skipped)

                is HouseVASTPlayerEvent.Buffering ->
                    listOf(HouseVASTPlaybackEvent.Buffering(event.started))

                is HouseVASTPlayerEvent.Mute ->
                    listOf(HouseVASTPlaybackEvent.Mute(event.muted))

                HouseVASTPlayerEvent.Pause ->
                    listOf(HouseVASTPlaybackEvent.EnteredBackground)

                HouseVASTPlayerEvent.Resume ->
                    listOf(HouseVASTPlaybackEvent.BecameActive)

                is HouseVASTPlayerEvent.Click ->
                    listOf(HouseVASTPlaybackEvent.Click(event.kind))

                is HouseVASTPlayerEvent.ModalPresented ->
                    listOf(HouseVASTPlaybackEvent.ModalPresented(event.kind))

                is HouseVASTPlayerEvent.ModalDismissed ->
                    listOf(HouseVASTPlaybackEvent.ModalDismissed(event.kind))

                is HouseVASTPlayerEvent.ShowEndCard ->
                    if (event.source is HouseVASTEndCardSource.WebView) {
                        // A web view end card counts as a click when it is shown.
                        listOf(
                            HouseVASTPlaybackEvent.EndCardShown,
                            HouseVASTPlaybackEvent.Click(HouseVASTClickKind.END_CARD_WEBVIEW),
                        )
                    } else {
                        listOf(HouseVASTPlaybackEvent.EndCardShown)
                    }

                is HouseVASTPlayerEvent.Fail ->
                    listOf(HouseVASTPlaybackEvent.Failed(event.error))

                HouseVASTPlayerEvent.Close ->
                    listOf(HouseVASTPlaybackEvent.Closed)
            }

        /**
         * Keeps only verifications whose JavaScript resource URL is present and not blank. A
         * missing resource, a null URL or a blank URL drops the entry.
         */
        internal fun measurableVerifications(
            extensions: List<VerificationExtension>,
        ): List<VerificationExtension> =
            extensions.filter { extension ->
                !extension.javaScriptResource?.url.isNullOrBlank()
            }

        /**
         * Keeps only the simple class name of the throwable as the message of an
         * IllegalStateException inside ResourceLoad.
         */
        internal fun uncaughtLoadError(thrown: Throwable): HouseVASTError =
            HouseVASTError.ResourceLoad(
                IllegalStateException(thrown.javaClass.simpleName),
            )

        /**
         * Collects tracking events named "verificationNotExecuted" across all verifications and
         * resolves each URL. Entries that resolve to null are dropped. For example, two
         * verifications with one matching event each give up to two URLs.
         */
        internal fun verificationNotExecutedUrls(
            verifications: List<VerificationExtension>,
        ): List<String> {
            val allTrackings =
                verifications.flatMap { verification -> verification.trackings }
            val matchingTrackings =
                allTrackings.filter { event -> event.event == "verificationNotExecuted" }
            return matchingTrackings.mapNotNull { event ->
                HouseVASTTrackingState.resolve(event.url)
            }
        }
    }
}
