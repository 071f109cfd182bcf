package jp.obnotia.sscore.housevast.engine

import android.content.Context
import jp.obnotia.sscore.cache.SSCoreFileCache
import jp.obnotia.sscore.device.SSCoreReachability
import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.HouseVASTFormatSpec
import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.housevast.SSCoreVASTBeaconEvent
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregatedAd
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregator
import jp.obnotia.sscore.housevast.player.HouseVASTLoadedResources
import jp.obnotia.sscore.housevast.player.HouseVASTResourceLoader
import jp.obnotia.sscore.housevast.selection.HouseVASTCodecMediaSupport
import jp.obnotia.sscore.housevast.selection.HouseVASTMediaSupport
import jp.obnotia.sscore.housevast.selection.HouseVASTPlaybackPlan
import jp.obnotia.sscore.housevast.selection.HouseVASTProgressTracking
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan
import jp.obnotia.sscore.housevast.selection.HouseVASTSelection
import jp.obnotia.sscore.housevast.selection.HouseVASTSelectionContext
import jp.obnotia.sscore.housevast.tracking.HouseVASTBeaconDedup
import jp.obnotia.sscore.housevast.tracking.HouseVASTEffect
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackContext
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackEvent
import jp.obnotia.sscore.housevast.tracking.HouseVASTPlaybackReducer
import jp.obnotia.sscore.housevast.tracking.HouseVASTTrackingState
import jp.obnotia.sscore.housevast.tracking.HouseVASTTrackingSender
import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpException
import jp.obnotia.sscore.type.Result
import jp.obnotia.sscore.vast.VastLoader
import jp.obnotia.sscore.vast.VastManager
import jp.obnotia.sscore.vast.VastParseListener
import jp.obnotia.sscore.vast.VastParserException
import jp.obnotia.sscore.vast.model.Vast
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The stages of the house VAST pipeline, each a replaceable function or interface, so that a test
 * can substitute any single stage. [live] wires every stage to its production implementation.
 */
internal class HouseVASTPipeline(
    /** reachability gate (`SSCoreReachability.Reachability.isReachable()` in production). */
    val isReachable: (Context) -> Boolean,

    /** fetched VAST XML → parsed domain [Vast]. */
    val parse: suspend (String) -> HouseVASTResult<Vast>,

    /** flatten + aggregate a parsed [Vast] in one closure. */
    val aggregate: (Vast) -> HouseVASTResult<HouseVASTAggregatedAd>,

    /** decoder support snapshot ([HouseVASTMediaSupport]). */
    val mediaSupport: (Context) -> HouseVASTMediaSupport,

    /** media selection for an aggregated ad. */
    val select: (HouseVASTAggregatedAd, HouseVASTSelectionContext) -> HouseVASTResult<HouseVASTRenderPlan>,

    /** loads the resources of a render plan. */
    val loadResources: suspend (Context, HouseVASTRenderPlan) -> HouseVASTResult<HouseVASTLoadedResources>,

    /** assemble the tracking state. */
    val makeTrackingState: (HouseVASTAggregatedAd, List<HouseVASTProgressTracking>, List<String>) -> HouseVASTTrackingState,

    /** the initial reducer context ([HouseVASTPlaybackContext.INITIAL]). */
    val initialPlaybackContext: () -> HouseVASTPlaybackContext,

    /** the playback reducer. */
    val reduce: (HouseVASTPlaybackContext, HouseVASTPlaybackEvent, HouseVASTPlaybackPlan, HouseVASTFormatSpec) -> Pair<HouseVASTPlaybackContext, List<HouseVASTEffect>>,

    /** whether a beacon is defined in the VAST. */
    val isDefinedInVAST: (String?, SSCoreVASTBeaconEvent, HouseVASTTrackingState?) -> Boolean,

    /** sends tracking beacons. */
    val trackingSender: HouseVASTTrackingSender,

    /** launches the player. */
    val launcher: HouseVASTPlayerLauncher,

    /** schedules the watchdog. */
    val watchdogScheduler: HouseVASTWatchdogScheduler,

    /** launches the load. */
    val loadLauncher: HouseVASTLoadLauncher,

    /**
     * The executor for main-thread callback dispatch. Defaults to [MainLooperExecutor]; a test may
     * substitute an executor that runs the callbacks inline.
     */
    val mainExecutor: HouseVASTMainExecutor = MainLooperExecutor.INSTANCE,
) {

    companion object {
        /** Shared VAST manager, created on first use. */
        private val engineVastManager: VastManager by lazy {
            // Parsing work runs on the IO dispatcher. The lazy delegate builds one manager on
            // first use, and every pipeline made by live() then shares it.
            VastManager(Dispatchers.IO, VastLoader())
        }

        /**
         * Parses `xml` with the shared [VastManager], suspending until its listener reports the
         * result. A parse failure is translated by [parseError].
         */
        private suspend fun parseWithEngineVastManager(xml: String): HouseVASTResult<Vast> =
            suspendCancellableCoroutine { cont ->
                engineVastManager.parseVastWithChaining(
                    xml,
                    null,
                    object : VastParseListener {
                        override fun onVastParsed(result: Result<Vast, VastParserException>) {
                            val outcome: HouseVASTResult<Vast> = if (result.isSuccess()) {
                                // A success is expected to carry parsed data; the !! throws here
                                // if it does not.
                                HouseVASTResult.Success(result.data.forced()!!)
                            } else {
                                // Every parse failure goes through parseError, which turns it into
                                // either a network error or a parse error.
                                HouseVASTResult.Failure(parseError(result.error.forced()))
                            }
                            // The listener may report after the caller was cancelled, or report
                            // more than once; once the coroutine has resumed or been cancelled,
                            // isActive is false and the late outcome is dropped instead of
                            // resuming twice.
                            if (cont.isActive) {
                                cont.resume(outcome)
                            }
                        }
                    },
                    10,
                    true,
                )
            }

        /**
         * Builds the production wiring: every stage delegates to its real package, with parsing
         * done by a single shared [VastManager].
         */
        fun live(): HouseVASTPipeline =
            HouseVASTPipeline(
                isReachable = { context -> SSCoreReachability.Reachability(context).isReachable() },
                parse = ::parseWithEngineVastManager,
                // Flattens the VAST before aggregating it.
                aggregate = { vast ->
                    val flat = HouseVASTAggregator.flatten(vast)
                    HouseVASTAggregator.aggregate(flat)
                },
                mediaSupport = { HouseVASTCodecMediaSupport() },
                select = HouseVASTSelection.INSTANCE::makeRenderPlan,
                loadResources = { context, plan ->
                    HouseVASTResourceLoader(context, SSCoreFileCache.getInstance(context), SSCoreHttp.newClient()).load(plan)
                },
                makeTrackingState = ::HouseVASTTrackingState,
                initialPlaybackContext = { HouseVASTPlaybackContext.INITIAL },
                reduce = HouseVASTPlaybackReducer::transition,
                isDefinedInVAST = HouseVASTBeaconDedup::isDefined,
                trackingSender = LiveTrackingSender.INSTANCE,
                launcher = LiveHouseVASTPlayerLauncher,
                watchdogScheduler = MainHandlerWatchdogScheduler.INSTANCE,
                loadLauncher = IoLoadLauncher,
                mainExecutor = MainLooperExecutor.INSTANCE,
            )

        /**
         * Translates a [VastParserException] into a [HouseVASTError]: a [HouseVASTError.Network]
         * when the cause chain holds an [SSCoreHttpException], or a [VastParserException] whose
         * message contains "Network error"; else a [HouseVASTError.Parse] carrying the exception.
         */
        internal fun parseError(error: VastParserException): HouseVASTError {
            // The walk starts at the error itself, so a top-level exception counts as well as its
            // nested causes.
            val causes = generateSequence<Throwable>(error) { it.cause }.toList()
            // The first match is the one nearest the top of the chain.
            val httpCause = causes.filterIsInstance<SSCoreHttpException>().firstOrNull()
            val networkMessage = causes
                .filterIsInstance<VastParserException>()
                .any { it.message?.contains("Network error") == true }
            // An HTTP cause is checked first, so its status code wins when the chain also holds a
            // "Network error" message; even then the status can be null if it cannot be read from
            // the message.
            return when {
                httpCause != null -> HouseVASTError.Network(statusCodeOf(httpCause), false)
                // A network failure recognised only by its message carries no status code.
                networkMessage -> HouseVASTError.Network(null, false)
                else -> HouseVASTError.Parse(error)
            }
        }

        /**
         * Extracts the three-digit HTTP status at the end of the message of an
         * [SSCoreHttpException.Code.ERROR_STATUS_CODE] exception; null when the exception is not a
         * status-code failure or the code cannot be recovered.
         */
        internal fun statusCodeOf(error: SSCoreHttpException): Int? {
            if (error.code != SSCoreHttpException.Code.ERROR_STATUS_CODE) return null
            // A status-code exception without a message yields null.
            val match = statusCodePattern.find(error.message ?: return null)
            // Null when the pattern does not match.
            return match?.groupValues?.get(1)?.toIntOrNull()
        }

        /**
         * Three digits at the very end of the message, with trailing whitespace allowed. For
         * example, "bad status 503 " yields 503.
         */
        private val statusCodePattern = Regex("""(\d{3})\s*$""")
    }
}
