/*
 * Drives one rewarded ad through load, expiry and show, keeping a state value that changes only
 * through transitionState or the compareAndSet calls, and a set of delegates that it mostly
 * notifies through the main-thread poster. A load asks the mediation loader for a mediation list
 * and reports the loader's progress through the mediationProgress object. On completion it stores
 * the list, starts the expiration timer and calls the load delegate once. A show moves the state
 * to BEGIN_PLAYBACK and then, on the main thread, to SHOWING, and routes the mediation's open,
 * complete, close and failure callbacks back through the poster. stateLock guards state, delegates
 * and notification flags, and loadLock orders starting a load against destroy; most steps also
 * send a cloud log item when a cloud logger is present.
 */
package jp.obnotia.sscore.rewardedad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import jp.obnotia.sscore.adrequest.SSCoreChildDirected
import jp.obnotia.sscore.adrequest.SSCoreRewardedAdClient
import jp.obnotia.sscore.cloudlogger.SSCoreCloudLogEvent
import jp.obnotia.sscore.cloudlogger.SSCoreCloudLogItem
import jp.obnotia.sscore.cloudlogger.SSCoreCloudLoggable
import jp.obnotia.sscore.device.SSCoreReachability
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.timer.SSCoreMainThreadTimer
import jp.obnotia.sscore.timer.SSCoreStopwatch
import jp.obnotia.sscore.timer.SSCoreTimerResumable
import jp.obnotia.sscore.type.Optional
import jp.obnotia.sscore.userconsent.SSCorePrivacySettingsProviding
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManaging
import jp.obnotia.sscore.userconsent.SSCoreUserConsentStatus

/**
 * Primary constructor takes every collaborator, including the expiry timer and the main-thread
 * poster, so both can be replaced. mainThreadPoster receives a block that is to run on the main
 * thread; the other constructors pass a poster that runs the block at once when already on the
 * main looper and posts it otherwise.
 */
class SSCoreRewardedAdController(
    private val appId: String,
    private val adId: String,
    private val mediationLoader: SSCoreRewardedAdMediationLoadable,
    private val cloudLogger: SSCoreCloudLoggable?,
    private val expirationTimer: SSCoreTimerResumable,
    private val mediationOptions: SSCoreRewardedAdMediationOptions,
    private val reachability: SSCoreReachability.Reachable?,
    private val consentManager: SSCoreUserConsentManaging?,
    private val logger: SSCoreLogger?,
    private val mainThreadPoster: (() -> Unit) -> Unit,
    private val privacySettings: SSCorePrivacySettingsProviding? = null,
) {

    @JvmOverloads
    constructor(
        appId: String,
        adId: String,
        mediationLoader: SSCoreRewardedAdMediationLoadable,
        cloudLogger: SSCoreCloudLoggable?,
        mediationOptions: SSCoreRewardedAdMediationOptions = SSCoreRewardedAdMediationOptions(),
        reachability: SSCoreReachability.Reachable? = null,
        consentManager: SSCoreUserConsentManaging? = null,
        logger: SSCoreLogger? = null,
        privacySettings: SSCorePrivacySettingsProviding? = null,
    ) : this(
        appId,
        adId,
        mediationLoader,
        cloudLogger,
        SSCoreMainThreadTimer(),
        mediationOptions,
        reachability,
        consentManager,
        logger,
        defaultMainThreadPoster(),
        privacySettings,
    )

    /**
     * Builds a RewardedAdMediationLoader from the client and adapter factory, sharing the same
     * reachability, consent manager and logger and taking its timeout from
     * mediationOptions.mediationTimeout. It then delegates to the constructor above, so the timer
     * and poster are the defaults.
     */
    @JvmOverloads
    constructor(
        appId: String,
        adId: String,
        client: SSCoreRewardedAdClient,
        reachability: SSCoreReachability.Reachable?,
        adapterFactory: SSCoreRewardedAdAdapterFactory,
        consentManager: SSCoreUserConsentManaging?,
        cloudLogger: SSCoreCloudLoggable?,
        mediationOptions: SSCoreRewardedAdMediationOptions = SSCoreRewardedAdMediationOptions(),
        logger: SSCoreLogger? = null,
        privacySettings: SSCorePrivacySettingsProviding? = null,
    ) : this(
        appId = appId,
        adId = adId,
        mediationLoader = RewardedAdMediationLoader(
            client,
            reachability,
            adapterFactory,
            consentManager,
            mediationOptions.mediationTimeout,
            logger,
        ),
        reachability = reachability,
        consentManager = consentManager,
        cloudLogger = cloudLogger,
        mediationOptions = mediationOptions,
        logger = logger,
        privacySettings = privacySettings,
    )

    /**
     * Current lifecycle state; read and replaced only under stateLock.
     */
    private var state = SSCoreRewardedAdState.idle()
    /**
     * Tracks which show events were already reported for the current show; acceptShowRequest
     * replaces it with a fresh instance, so events recorded for an earlier show do not block the
     * new one.
     */
    private var showNotificationState = RewardedAdShowNotificationState()
    private var loadDelegate: SSCoreRewardedAdControllerLoadDelegate? = null
    private var showDelegate: SSCoreRewardedAdControllerShowDelegate? = null
    private var mediationList: SSCoreRewardedAdMediationList? = null
    private var responseInfo = SSCoreRewardedAdResponseInfo()
    /**
     * Set by the first load success or failure notification and reset by beginLoad, so a load
     * reports at most one of didLoad or didFailToLoad through handleLoadCompletion.
     */
    private var loadNotified = false
    private var destroyed = false
    /**
     * Counts accepted show requests; a rejected request stores the count it saw, and a higher
     * count later means a newer show was accepted.
     */
    private var showRequestCount = 0
    /**
     * Values from the last loadRewardedAd call, used in cloud log items only when privacySettings
     * yields no value.
     */
    private var childDirected: SSCoreChildDirected = SSCoreChildDirected.UNKNOWN
    private var underAgeOfConsent: SSCoreUnderAgeOfConsent = SSCoreUnderAgeOfConsent.UNKNOWN
    /**
     * Started once a load passes beginLoad; its elapsed seconds go into the load success and
     * failure logs.
     */
    private var loadStopwatch: SSCoreStopwatch? = null
    /**
     * Started just before the SHOWING transition; its elapsed seconds are attached to the failure
     * log when the show fails.
     */
    private var showStopwatch: SSCoreStopwatch? = null
    /**
     * Guards state, delegates, responseInfo, loadNotified, destroyed, showNotificationState,
     * showRequestCount and showRejectionThreads; loader calls are made outside it.
     */
    private val stateLock = Any()

    // Serializes starting a load with cancelling it in destroy.
    private val loadLock = Any()

    // Threads currently running a show-rejection callback; a re-entrant rejection on the same thread is dropped.
    private val showRejectionThreads = LinkedHashSet<Thread>()

    /**
     * Forwards the loader's progress callbacks to the controller's handlers. The handlers do not
     * use the poster, so their delegate calls run on whatever thread the loader calls from.
     */
    private val mediationProgress = object : SSCoreRewardedAdMediationProgress {
        override fun rewardedAdMediationListDidResolve(
            mediationList: SSCoreRewardedAdMediationList,
            sequenceId: String?,
        ) {
            this@SSCoreRewardedAdController.handleMediationListDidResolve(mediationList, sequenceId)
        }

        override fun rewardedAdMediationDidStart(mediation: SSCoreRewardedAdMediation) {
            this@SSCoreRewardedAdController.handleMediationDidStart(mediation)
        }

        override fun rewardedAdMediationDidFinish(
            mediation: SSCoreRewardedAdMediation,
            error: SSCoreRewardedAdError?,
        ) {
            this@SSCoreRewardedAdController.handleMediationDidFinish(mediation, error)
        }
    }

    @JvmOverloads
    fun loadRewardedAd(
        isTestMode: Boolean,
        childDirected: SSCoreChildDirected,
        underAgeOfConsent: SSCoreUnderAgeOfConsent,
        aditems: Map<String, Any>?,
        delegate: SSCoreRewardedAdControllerLoadDelegate?,
        isCreative: Boolean = false,
        requestTimeout: SSCoreRewardedAdRequestTimeout? = null,
        forceAdKey: String? = null,
        forceAd: Boolean = false,
    ) {
        // beginLoad moves the state to LOADING and installs the delegate in one locked step; false
        // means the current state refused a new load.
        val transitionResult = this.beginLoad(delegate)
        if (!transitionResult) {
            // The rejection goes straight to the passed delegate because beginLoad did not store
            // it, and it bypasses loadNotified, so a load already in flight still reports its own
            // result.
            delegate?.run {
                this@SSCoreRewardedAdController.mainThreadPoster {
                    this.rewardedAdControllerDidFailToLoad(
                        this@SSCoreRewardedAdController,
                        SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.INVALID_STATE)
                    )
                }
            }

            return
        }

        this.loadStopwatch = SSCoreStopwatch.start()

        val timeout = requestTimeout ?: SSCoreRewardedAdRequestTimeout.newDefault()

        // Kept for createLogItem, which falls back to these when privacySettings is null or yields
        // null for a field.
        this.childDirected = childDirected

        this.underAgeOfConsent = underAgeOfConsent

        // Holding loadLock means destroy's cancelLoading runs either before this check, so the
        // load is skipped, or after the loader call has returned, so it can cancel the started
        // load.
        synchronized(this.loadLock) {
            if (this.isDestroyed()) {
                this.logger?.debug("Skip loading because the controller is already destroyed.")

                return@synchronized
            }

            this.mediationLoader.loadRewardedAd(
                this.adId,
                this.appId,
                isTestMode,
                isCreative,
                childDirected,
                underAgeOfConsent,
                aditems,
                forceAdKey,
                forceAd,
                timeout,
                this.mediationProgress,
            ) { mediationList, sequenceId, error ->
                this@SSCoreRewardedAdController.mainThreadPoster {
                    // The completion is posted to the main thread, so handleLoadCompletion and its
                    // state changes run there whichever thread the loader completes on.
                    this@SSCoreRewardedAdController.handleLoadCompletion(mediationList, sequenceId, error)
                }
            }
        }
    }

    fun showRewardedAd(
        activity: Activity,
        delegate: SSCoreRewardedAdControllerShowDelegate?,
    ) {
        // Returns null when the state moved to BEGIN_PLAYBACK and the delegate was stored;
        // otherwise it returns a snapshot of the state, request count and in-progress flag at the
        // moment of refusal.
        val rejectedShowRequest = this.acceptShowRequest(delegate)

        if (rejectedShowRequest != null) {
            this.logger?.error("Failed to show rewarded ad: invalid state")

            val error = SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.INVALID_STATE)

            // With no delegate there is nobody to notify, so the error is only logged.
            if (delegate == null) {
                return
            }

            this.mainThreadPoster {
                // The default poster runs the block inline on the main thread, so a delegate that
                // calls showRewardedAd again from didFailToShow would recurse; the per-thread set
                // makes that nested rejection stop here instead of notifying again.
                if (!this.beginShowRequestRejectionIfNeeded()) {
                    this.logger?.error(
                        "Rewarded ad show request rejection is dropped: synchronous re-entrancy on the same thread"
                    )

                    return@mainThreadPoster
                }

                try {
                    if (this@SSCoreRewardedAdController.isDestroyed()) {
                        return@mainThreadPoster
                    }

                    // Example: request A is accepted and showRequestCount becomes 1, then request
                    // B is rejected with a snapshot count of 1. If the same delegate then gets
                    // request C accepted, the count is 2 and B's failure is suppressed, so it does
                    // not look like C failing.
                    val suppressionReason =
                        this@SSCoreRewardedAdController.showRequestRejectionSuppressionReason(
                            delegate,
                            rejectedShowRequest
                        )

                    if (suppressionReason != null) {
                        this@SSCoreRewardedAdController.logger?.error(
                            "Rewarded ad show request rejection is not notified: $suppressionReason " +
                                "(state at rejection: ${rejectedShowRequest.stateString})"
                        )

                        return@mainThreadPoster
                    }

                    // Sent directly to the passed delegate rather than through showDelegate,
                    // because a rejected request never became the show delegate.
                    delegate.rewardedAdControllerDidFailToShow(
                        this@SSCoreRewardedAdController,
                        error
                    )
                } finally {
                    // The finally block clears this thread's entry even when the delegate throws,
                    // so later rejections on the main thread are not dropped.
                    this@SSCoreRewardedAdController.endShowRequestRejection()
                }
            }

            return
        }

        // Checked after the state has already moved to BEGIN_PLAYBACK; notifyShowFailureIfNeeded
        // then moves it to FINISHED. A null reachability skips the check.
        if (this.reachability?.isReachable == false) {
            this.logger?.error("Failed to show rewarded ad: no network")

            this.notifyShowFailureIfNeeded(SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.NO_NETWORK))

            return
        }

        // Prevent memory leak
        val activityRef = WeakReference(activity)

        // showOnMainThread resolves the Activity on the main thread, where isFinishing and
        // isDestroyed are checked before it is used.
        this.mainThreadPoster { this.showOnMainThread(activityRef) }
    }

    /**
     * Runs on the main thread after showRewardedAd accepted the request. Every early exit goes
     * through notifyShowFailureIfNeeded, so the show delegate gets one failure and a move to
     * FINISHED is attempted.
     */
    private fun showOnMainThread(activityRef: WeakReference<Activity>) {
        val activity = activityRef.get()

        // The Activity may have been collected or closed between the post and this call; this case
        // also sends an INVALID_PARAMETER cloud log with the "show" listener.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            this.logger?.error("activity is null or already finished.")

            val cloudLogItem = this.createLogItem()

            cloudLogItem.setError("INVALID_PARAMETER", "activity is null or already finished.")

            this.sendCloudLog(cloudLogItem, listener = "show")

            this.notifyShowFailureIfNeeded(SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.INVALID_STATE))

            return
        }

        // The expiry timer is cancelled before the SHOWING transition, so handleExpiration cannot
        // finish the ad mid-show; if the transition then fails, notifyShowFailureIfNeeded cancels
        // it again.
        this.expirationTimer.cancelIfScheduled()

        this.showStopwatch = SSCoreStopwatch.start()

        // A refused transition to SHOWING is reported as INVALID_STATE, and the mediation is never
        // asked to show.
        if (!this.transitionState(SSCoreRewardedAdStateValue.SHOWING)) {
            this.notifyShowFailureIfNeeded(SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.INVALID_STATE))

            return
        }

        // mediationList is set only by a successful handleLoadCompletion; a null list or a list
        // with no current mediation is reported as NO_AD_STOCK.
        val mediation = this.mediationList?.currentMediation()

        if (mediation == null) {
            this.notifyShowFailureIfNeeded(SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.NO_AD_STOCK))

            return
        }

        // The four callbacks are open, complete, close with the completed flag, and failure; each
        // handler checks showNotificationState before logging or notifying.
        mediation.show(
            activity,
            {
                // Callbacks may be invoked from any thread, so dispatch to the main thread before
                // touching state and delegates.
                this.mainThreadPoster { this.handleMediationShowOpen() }
            },
            {
                this.mainThreadPoster { this.handleMediationShowComplete() }
            },
            { completed ->
                this.mainThreadPoster { this.handleMediationShowClose(completed) }
            },
            { throwable ->
                this.mainThreadPoster { this.handleMediationShowFailure(throwable) }
            },
        )
    }

    /**
     * Reads the state's isLoaded under stateLock, so the answer reflects transitions made on other
     * threads.
     */
    fun isReady(): Boolean {
        synchronized(this.stateLock) {
            return this.state.isLoaded
        }
    }

    /**
     * The controller replaces this field rather than changing it, so a returned instance stays as
     * it was when read.
     */
    fun getResponseInfo(): SSCoreRewardedAdResponseInfo {
        synchronized(this.stateLock) {
            return this.responseInfo
        }
    }

    /**
     * Marks the controller destroyed, then cancels expiry and any loading. Posted delegate blocks
     * check isDestroyed when they run, so callbacks queued before destroy are dropped.
     */
    fun destroy() {
        synchronized(this.stateLock) {
            this.destroyed = true

            // The transition result is ignored; the destroyed flag and the cleared delegates stop
            // notifications even when FINISHED is refused.
            this.transitionState(SSCoreRewardedAdStateValue.FINISHED)

            this.loadDelegate = null
            this.showDelegate = null
        }

        this.expirationTimer.cancelIfScheduled()

        // Taken after stateLock is released, so a load waiting on loadLock then sees destroyed as
        // true, or cancelLoading runs after the loader call it raced with has returned.
        synchronized(this.loadLock) {
            try {
                this.mediationLoader.cancelLoading()
            } catch (e: AbstractMethodError) {
                // A loader compiled against an older SSCoreRewardedAdMediationLoadable may not implement
                // cancelLoading; log it and go on.
                this.logger?.error(
                    "cancelLoading is not implemented by the injected loader (recompile against this SSCore version)",
                    e,
                )
            }
        }
    }

    /**
     * cancelAndSchedule replaces any timer left from a previous load, so only the most recent load
     * can expire; the callback runs handleExpiration.
     */
    private fun scheduleExpiration() {
        this.expirationTimer.cancelAndSchedule(this.mediationOptions.expirationTime.timeInMilliseconds) {
            this.handleExpiration()
        }
    }

    /**
     * Builds the fields common to every cloud log: app, ad id, state, sequence id and privacy
     * values. Values from privacySettings win over those passed to the last loadRewardedAd, and
     * consent falls back to UNKNOWN when there is no consent manager.
     */
    private fun createLogItem(): SSCoreCloudLogItem {
        return SSCoreCloudLogItem(SSCoreRewardKey.appUserKey, this.appId).apply {
            this.setAdId(this@SSCoreRewardedAdController.adId)

            synchronized(this@SSCoreRewardedAdController.stateLock) {
                this.setState(this@SSCoreRewardedAdController.state.toString())
            }

            // getResponseInfo takes stateLock on its own; the state block above has already
            // released it.
            this.setSequenceId(this@SSCoreRewardedAdController.getResponseInfo().seqID)

            val consentStatus =
                this@SSCoreRewardedAdController.consentManager?.consentStatus
                    ?: SSCoreUserConsentStatus.UNKNOWN

            this.consentStatus = consentStatus

            val childDirected = this@SSCoreRewardedAdController.privacySettings?.childDirected
                ?: this@SSCoreRewardedAdController.childDirected

            this.childDirected = childDirected

            val underAgeOfConsent = this@SSCoreRewardedAdController.privacySettings?.underAgeOfConsent
                ?: this@SSCoreRewardedAdController.underAgeOfConsent

            this.underAgeOfConsent = underAgeOfConsent
        }
    }

    /**
     * As an extension, this is the mediation and this@SSCoreRewardedAdController is the
     * controller; it adds network name and, when the mediation provides log info, version,
     * identifiers and adapter version on top of createLogItem.
     */
    private fun SSCoreRewardedAdMediation.createMediationLogItem(): SSCoreCloudLogItem {
        val cloudLogItem = this@SSCoreRewardedAdController.createLogItem()

        // The resolved name wins, and the name in the mediation's response info is the fallback;
        // both may be null.
        val adNetworkName = this.resolvedAdNetworkNameOrNull(this@SSCoreRewardedAdController.logger)
            ?: this.responseInfo?.adNetworkName

        cloudLogItem.setAdNetworkName(adNetworkName)

        (this as? SSCoreRewardedAdMediationLogInfoProviding)?.let { providing ->
            cloudLogItem.setAdNetworkVersion(providing.adNetworkVersion)
            cloudLogItem.setAdNetworkAdIdentifiers(providing.adNetworkAdIdentifiers)
            cloudLogItem.setAdapterVersion(providing.adapterVersion)
        }

        return cloudLogItem
    }

    /**
     * Sends one failure cloud log for a mediation; responseSeconds carries the show stopwatch time
     * for show failures and is null for failures reported during loading.
     */
    private fun logMediationFailure(
        mediation: SSCoreRewardedAdMediation,
        error: SSCoreRewardedAdError,
        responseSeconds: Double?,
    ) {
        val cloudLogItem = mediation.createMediationLogItem()

        cloudLogItem.setError(error.code.toString(), error.underlyingError?.message)

        // Stays null unless the mediation provides log info; with null, sendCloudLog leaves the
        // listener unset.
        var listener: String? = null

        (mediation as? SSCoreRewardedAdMediationLogInfoProviding)?.let { providing ->
            cloudLogItem.setAdNetworkErrorCode(providing.adNetworkErrorCode)
            cloudLogItem.setAdNetworkErrorMessage(providing.adNetworkErrorMessage)
            listener = providing.adNetworkErrorMethodName
        }

        this.sendCloudLog(cloudLogItem, listener = listener, showSeconds = responseSeconds)
    }

    /**
     * Each optional argument is written to the item only when it is not null, and the event is set
     * last before sending.
     */
    private fun sendCloudLog(
        cloudLogItem: SSCoreCloudLogItem,
        event: SSCoreCloudLogEvent? = null,
        listener: String?,
        adNetworkList: String? = null,
        adClicked: Boolean? = null,
        loadSeconds: Double? = null,
        showSeconds: Double? = null,
    ) {
        // Without a cloud logger nothing is written, and the item built by the caller is
        // discarded.
        val cloudLogger = this.cloudLogger ?: return

        listener?.let { cloudLogItem.setListener(it) }

        adNetworkList?.let { cloudLogItem.setAdNetworkList(it) }

        loadSeconds?.let { cloudLogItem.setLoadSeconds(it) }

        showSeconds?.let { cloudLogItem.setShowSeconds(it) }

        adClicked?.let { cloudLogItem.setAdClicked(Optional.of(it)) }

        event?.let { cloudLogItem.setEvent(it) }

        cloudLogger.send(cloudLogItem)
    }

    private fun isDestroyed(): Boolean {
        synchronized(this.stateLock) {
            return this.destroyed
        }
    }

    /**
     * Test-and-set under stateLock: only the first caller after beginLoad gets true, which decides
     * whether didLoad or didFailToLoad is sent.
     */
    private fun markLoadNotified(): Boolean {
        synchronized(this.stateLock) {
            if (this.loadNotified) {
                return false
            }

            this.loadNotified = true

            return true
        }
    }

    /**
     * Entering LOADING also clears showDelegate and loadNotified, so notifications left from a
     * previous show or load cannot reach the new load.
     */
    private fun beginLoad(
        delegate: SSCoreRewardedAdControllerLoadDelegate?,
    ): Boolean {
        synchronized(this.stateLock) {
            val changed = this.transitionState(SSCoreRewardedAdStateValue.LOADING)

            if (changed) {
                this.loadDelegate = delegate
                this.showDelegate = null
                this.loadNotified = false
            }

            return changed
        }
    }

    /**
     * The snapshot is taken under the same lock as the refused transition, so its count and flags
     * match the state that caused the rejection.
     */
    internal fun acceptShowRequest(delegate: SSCoreRewardedAdControllerShowDelegate?): RejectedShowRequest? {
        synchronized(this.stateLock) {
            val changed = this.transitionState(SSCoreRewardedAdStateValue.BEGIN_PLAYBACK)

            if (!changed) {
                return RejectedShowRequest(
                    stateString = this.state.toString(),
                    acceptedShowRequestCount = this.showRequestCount,
                    wasShowInProgress = this.state.isBeginPlayback || this.state.isShowing,
                )
            }

            this.showDelegate = delegate
            // A fresh notification state lets the new show report its own open, complete, close
            // and failure events.
            this.showNotificationState = RewardedAdShowNotificationState()
            this.showRequestCount += 1

            return null
        }
    }

    /**
     * Used by the progress handlers, which call the delegate directly instead of posting, so the
     * destroyed check happens here.
     */
    private fun getLoadDelegate(): SSCoreRewardedAdControllerLoadDelegate? {
        synchronized(this.stateLock) {
            return if (this.destroyed) {
                null
            } else {
                this.loadDelegate
            }
        }
    }

    /**
     * Runs on the main thread through the poster. An error or a null list sends a LOAD_FAILURE
     * log; those two cases and a refused LOADED transition move to FINISHED and report one
     * failure. Success stores the list, response info and expiry timer before notifying.
     */
    private fun handleLoadCompletion(
        mediationList: SSCoreRewardedAdMediationList?,
        sequenceId: String?,
        error: SSCoreRewardedAdError?,
    ) {
        // Read once, so the failure and success logs share the same elapsed load time.
        val cloudLogElapsed = this.loadStopwatch?.elapsedTimeInSeconds

        if (error != null) {
            this.sendCloudLog(
                this.createLogItem(),
                SSCoreCloudLogEvent.LOAD_FAILURE,
                listener = "failedToLoad",
                loadSeconds = cloudLogElapsed,
            )

            this.transitionState(SSCoreRewardedAdStateValue.FINISHED)

            this.notifyLoadFailureIfNeeded(error)

            return
        }

        if (mediationList == null) {
            this.sendCloudLog(
                this.createLogItem(),
                SSCoreCloudLogEvent.LOAD_FAILURE,
                listener = "failedToLoad",
                loadSeconds = cloudLogElapsed,
            )

            this.transitionState(SSCoreRewardedAdStateValue.FINISHED)

            this.notifyLoadFailureIfNeeded(SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.NO_AD_STOCK))

            return
        }

        val changed = this.transitionState(SSCoreRewardedAdStateValue.LOADED)

        // The mediation list is not stored when LOADED is refused, so a later show finds no stock
        // from this load.
        if (!changed) {
            this.transitionState(SSCoreRewardedAdStateValue.FINISHED)

            this.notifyLoadFailureIfNeeded(SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.INVALID_STATE))

            return
        }

        this.mediationList = mediationList

        val currentMediation = mediationList.currentMediation()

        // Same fallback as createMediationLogItem: resolved network name first, then the name in
        // the mediation's response info.
        val adNetworkName =
            currentMediation?.resolvedAdNetworkNameOrNull(this.logger) ?: currentMediation?.responseInfo?.adNetworkName

        // Replaces the provisional info from handleMediationListDidResolve, now including the
        // chosen network name.
        val responseInfo = SSCoreRewardedAdResponseInfo(sequenceId, adNetworkName, mediationList.responseInfos())

        synchronized(this.stateLock) {
            this.responseInfo = responseInfo
        }

        // Scheduled before notifying, so expiry is counted from load completion rather than from
        // the delegate's reaction.
        this.scheduleExpiration()

        this.sendCloudLog(
            mediationList.currentMediation()?.createMediationLogItem() ?: this.createLogItem(),
            SSCoreCloudLogEvent.RECEIVE,
            listener = "onLoadSuccess",
            loadSeconds = cloudLogElapsed,
        )

        // If a failure was already reported for this load, success is not notified even though the
        // state is LOADED.
        if (this.markLoadNotified()) {
            val delegate = this.loadDelegate

            if (delegate != null) {
                // Captured now, so the delegate receives this load's info even if the field
                // changes before the block runs.
                val currentResponseInfo = this.getResponseInfo()

                this.mainThreadPoster {
                    // Checked when the block runs, because destroy may happen between posting and
                    // running.
                    if (this.isDestroyed()) {
                        return@mainThreadPoster
                    }

                    delegate.rewardedAdControllerDidLoad(this, currentResponseInfo)
                }
            }
        }
    }

    /**
     * Reports at most one load failure per load; the error is logged and loadDelegate is read only
     * for that first failure.
     */
    private fun notifyLoadFailureIfNeeded(error: SSCoreRewardedAdError) {
        if (!this.markLoadNotified()) {
            return
        }

        this.logger?.error("Failed to load rewarded ad", error)

        this.loadDelegate?.let { delegate ->
            this.mainThreadPoster {
                if (this.isDestroyed()) {
                    return@mainThreadPoster
                }

                delegate.rewardedAdControllerDidFailToLoad(this, error)
            }
        }
    }

    /**
     * Reports at most one failure per show. The move to FINISHED and the timer cancel happen only
     * for that first failure, so a second failure of the same show changes nothing.
     */
    private fun notifyShowFailureIfNeeded(error: SSCoreRewardedAdError) {
        if (!this.markShowEventNotified(RewardedAdShowNotificationState.Event.FAILURE)) {
            return
        }

        this.logger?.error("Rewarded ad show failed", error)

        this.transitionState(SSCoreRewardedAdStateValue.FINISHED)

        this.expirationTimer.cancelIfScheduled()

        this.showDelegate?.let { delegate ->
            this.mainThreadPoster {
                if (this.isDestroyed()) {
                    return@mainThreadPoster
                }

                delegate.rewardedAdControllerDidFailToShow(this, error)
            }
        }
    }

    /**
     * markedNotified returns the next notification state, or null when the event is not to be
     * reported; only a non-null result is stored.
     */
    private fun markShowEventNotified(
        event: RewardedAdShowNotificationState.Event,
    ): Boolean {
        synchronized(this.stateLock) {
            val nextState = this.showNotificationState.markedNotified(event)

            if (nextState == null) {
                return false
            }

            this.showNotificationState = nextState

            return true
        }
    }

    /**
     * Returns why a rejected show's failure callback should be dropped, or null to deliver it.
     * Only a delegate that is still the current showDelegate can be suppressed.
     */
    internal fun showRequestRejectionSuppressionReason(
        delegate: SSCoreRewardedAdControllerShowDelegate,
        rejectedShowRequest: RejectedShowRequest,
    ): String? {
        synchronized(this.stateLock) {
            // !== compares identity, so a distinct delegate object is always notified, even if it
            // equals the current one.
            if (this.showDelegate !== delegate) {
                return null
            }

            if (this.showRequestCount > rejectedShowRequest.acceptedShowRequestCount) {
                return "a later show request has been accepted"
            }

            // The delegate of a running show gets that show's own callbacks, so a rejection that
            // arrived mid-show is not reported to it.
            if (rejectedShowRequest.wasShowInProgress) {
                return "a show was already in progress when the request was rejected"
            }

            return null
        }
    }

    // Returns false when a show-rejection callback is already running on the current thread.
    private fun beginShowRequestRejectionIfNeeded(): Boolean {
        synchronized(this.stateLock) {
            return this.showRejectionThreads.add(Thread.currentThread())
        }
    }

    /**
     * Must follow every successful begin call, as the finally block does, or later rejections on
     * this thread would be dropped.
     */
    private fun endShowRequestRejection() {
        synchronized(this.stateLock) {
            this.showRejectionThreads.remove(Thread.currentThread())
        }
    }

    /**
     * Called by the loader through mediationProgress once the mediation list is known; the
     * response info gets the sequence id and response infos but no network name yet.
     */
    private fun handleMediationListDidResolve(
        mediationList: SSCoreRewardedAdMediationList,
        sequenceId: String?,
    ) {
        val responseInfos = mediationList.responseInfos()

        synchronized(this.stateLock) {
            this.responseInfo = SSCoreRewardedAdResponseInfo(sequenceId, null, responseInfos)
        }

        // The network names are joined with commas; for example, networks A and B give "A,B".
        this.sendCloudLog(
            this.createLogItem(),
            SSCoreCloudLogEvent.ADNETWORK_LIST,
            listener = "load",
            adNetworkList = mediationList.adNetworkNames().joinToString(","),
        )

        this.getLoadDelegate()
            ?.rewardedAdControllerDidResolveMediationList(this, mediationList, sequenceId)
    }

    /**
     * Logs a LOAD_ADNETWORK item for each mediation the loader starts, then tells the load
     * delegate.
     */
    private fun handleMediationDidStart(mediation: SSCoreRewardedAdMediation) {
        this.sendCloudLog(mediation.createMediationLogItem(), SSCoreCloudLogEvent.LOAD_ADNETWORK, listener = "loadAdOrStop")

        this.getLoadDelegate()?.rewardedAdControllerDidStartMediation(this, mediation)
    }

    /**
     * Only a finish with an error sends a cloud log; the delegate is told either way, with a null
     * error on success.
     */
    private fun handleMediationDidFinish(
        mediation: SSCoreRewardedAdMediation,
        error: SSCoreRewardedAdError?,
    ) {
        if (error != null) {
            this.logMediationFailure(mediation, error, responseSeconds = null)
        }

        this.getLoadDelegate()
            ?.rewardedAdControllerDidFinishMediation(this, mediation, error)
    }

    /**
     * Timer callback. The state and load delegate are read together under stateLock; expiry is
     * reported only while the ad is loaded, but a move to FINISHED is attempted in every case.
     */
    private fun handleExpiration() {
        val shouldNotifyExpiration: Boolean
        val currentLoadDelegate: SSCoreRewardedAdControllerLoadDelegate?

        synchronized(this.stateLock) {
            shouldNotifyExpiration = this.state.isLoaded
            currentLoadDelegate = this.loadDelegate
        }

        if (shouldNotifyExpiration) {
            // The EXPIRE log needs a current mediation; without one, only the delegate is told.
            this.mediationList?.currentMediation()?.let { mediation ->
                this.sendCloudLog(
                    mediation.createMediationLogItem(),
                    SSCoreCloudLogEvent.EXPIRE,
                    listener = "onExpired"
                )
            }

            currentLoadDelegate?.let { delegate ->
                this.mainThreadPoster {
                    if (this.isDestroyed()) {
                        return@mainThreadPoster
                    }

                    delegate.rewardedAdControllerDidExpire(this)
                }
            }
        }

        this.transitionState(SSCoreRewardedAdStateValue.FINISHED)

        this.expirationTimer.cancelIfScheduled()
    }

    /**
     * When markShowEventNotified refuses OPEN, nothing is logged or reported.
     */
    private fun handleMediationShowOpen() {
        if (!this.markShowEventNotified(RewardedAdShowNotificationState.Event.OPEN)) {
            return
        }

        this.sendCloudLog(
            mediationList?.currentMediation()?.createMediationLogItem() ?: this.createLogItem(),
            SSCoreCloudLogEvent.OPEN,
            listener = "onVideoStart",
        )
        // showDelegate is read at call time; after destroy it is null, so nothing is sent.
        this.showDelegate?.rewardedAdControllerDidOpen(this)
    }

    private fun handleMediationShowComplete() {
        if (!this.markShowEventNotified(RewardedAdShowNotificationState.Event.COMPLETE)) {
            return
        }

        synchronized(this.stateLock) {
            try {
                // A refused compareAndSetOnComplete is only logged; the COMPLETE log and the
                // delegate call still happen.
                this.state = this.state.compareAndSetOnComplete()
            } catch (e: SSCoreRewardedAdState.NotChangedException) {
                this.logger?.debug(e.message)
            }
        }

        this.sendCloudLog(
            mediationList?.currentMediation()?.createMediationLogItem() ?: this.createLogItem(),
            SSCoreCloudLogEvent.COMPLETE,
            listener = "onVideoComplete",
        )
        this.showDelegate?.rewardedAdControllerDidComplete(this)
    }

    private fun handleMediationShowClose(completed: Boolean) {
        if (!this.markShowEventNotified(RewardedAdShowNotificationState.Event.CLOSE)) {
            return
        }

        synchronized(this.stateLock) {
            try {
                this.state = this.state.compareAndSetOnClose()
            } catch (e: SSCoreRewardedAdState.NotChangedException) {
                this.logger?.debug(e.message)
            }
        }

        // The completed flag from the mediation is sent as the adClicked field.
        this.sendCloudLog(
            mediationList?.currentMediation()?.createMediationLogItem() ?: this.createLogItem(),
            SSCoreCloudLogEvent.CLOSE,
            listener = "onAdClosed",
            adClicked = completed,
        )

        // FINISHED is attempted after whatever compareAndSetOnClose produced, and before the
        // delegate hears of the close.
        this.transitionState(SSCoreRewardedAdStateValue.FINISHED)

        this.showDelegate?.rewardedAdControllerDidClose(this, completed)
    }

    /**
     * A Throwable that is not already a SSCoreRewardedAdError is wrapped as AD_NETWORK_ERROR with
     * the throwable as underlying error, so logMediationFailure can record its message.
     */
    private fun handleMediationShowFailure(throwable: Throwable) {
        val error = throwable as? SSCoreRewardedAdError
            ?: SSCoreRewardedAdError(SSCoreRewardedAdErrorCode.AD_NETWORK_ERROR, throwable)

        this.mediationList?.currentMediation()?.let { mediation ->
            this.logMediationFailure(mediation, error, this.showStopwatch?.elapsedTimeInSeconds)
        }

        this.notifyShowFailureIfNeeded(error)
    }

    /**
     * state.changed either returns the new state or throws NotChangedException, which becomes
     * false with a debug log, so callers branch on the result instead of catching.
     */
    private fun transitionState(value: SSCoreRewardedAdStateValue): Boolean {
        synchronized(this.stateLock) {
            try {
                this.state = this.state.changed(value)
                return true
            } catch (e: SSCoreRewardedAdState.NotChangedException) {
                this.logger?.debug(e.message)
                return false
            }
        }
    }

    companion object {
        /**
         * Runs the block at once when called on the main looper and otherwise posts it to a
         * handler on the main looper; these inline runs are why the show-rejection path guards
         * against re-entrancy.
         */
        private fun defaultMainThreadPoster(): (() -> Unit) -> Unit {
            val mainLooper = Looper.getMainLooper()
            val mainHandler = Handler(mainLooper)

            return { block: () -> Unit ->
                if (Looper.myLooper() == mainLooper) {
                    block()
                } else {
                    mainHandler.post(block)
                }
            }
        }
    }
}
