/*
 * Runs one house VAST session full screen: onCreate looks the session up by the key in the intent,
 * attaches to it, builds the rewarded video view and routes the view's callbacks through an
 * adapter into session events. Resume goes to the session only while the activity is in the
 * foreground and the screen is unlocked. It can come from onResume, the unlock receiver or the
 * prepared callback, and resumeDispatched keeps it to one per foreground period, matched by one
 * Pause in onPause. The session sends commands back through commandSink into handleCommand. Every
 * close path calls release() and then finish(), and the destroyed flag makes the teardown run
 * once.
 */
package jp.obnotia.sscore.housevast.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import jp.obnotia.sscore.adreport.SSCoreAdReportListener
import jp.obnotia.sscore.adreport.view.SSCoreAdReportButton
import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.tracking.HouseVASTTrackingSender
import jp.obnotia.sscore.http.SSCoreHttpRequest
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.tracking.SSCoreTrackingEventSender
import jp.obnotia.sscore.video.vamp.SSCoreVideoRewardedAdView

/**
 * Full-screen player activity for a house VAST session.
 *
 * Responsibility is split across small collaborators; this class only wires them:
 *  - playback policy ........ [HouseVASTPlayerViewAdapter]
 *  - view-navigation timing .. [HouseVASTModalTracker]
 *  - command execution ...... [handleCommand] (this class)
 *  - close / release / window flags / View UI handoff
 */
internal class SSCoreHouseVASTPlayerActivity : Activity() {

    // Installs the ad report button into the player's footer row. Replaceable, e.g. for tests.
    fun interface AdReportButtonInstaller {
        /**
         * Called once per activity, from installAdReportButton, with the same footer row the
         * binding was built for.
         */
        fun install(
            activity: Activity,
            footerRow: ViewGroup,
            listener: SSCoreAdReportListener,
            buttonListener: SSCoreAdReportButton.Listener,
        )
    }

    // Seam over the playback controls. The default delegates to SSCoreVideoRewardedAdView.
    internal interface PlayerControl {
        /**
         * Called from onPause, from the ad report open callback and from the deferred check after
         * the view is prepared.
         */
        fun pause()
        fun play()
        val positionMs: Int
        val durationMs: Int
    }

    /**
     * The default is one lazily built sender shared by all instances; replacing it affects only
     * SendClickThroughRequest commands handled afterwards.
     */
    internal var clickThroughSender: HouseVASTTrackingSender = DEFAULT_CLICK_THROUGH_SENDER_PROVIDER.value
    /**
     * The default reads playerView on every call, so once release() has nulled it, pause and play
     * do nothing and position and duration read 0.
     */
    internal var playerControl: PlayerControl = object : PlayerControl {
        override fun pause() {
            traceLogger("player.pause")
            playerView?.pause()
        }
        override fun play() {
            traceLogger("player.play")
            playerView?.resume()
        }
        // With no view both values are 0, and a duration of 0 makes resumePlayback skip its end
        // guard.
        override val positionMs: Int get() = playerView?.currentMs ?: 0
        override val durationMs: Int get() = playerView?.durationMs ?: 0
    }

    internal val onBackInvokedCallbackForTesting: Any?
        get() = backInvokedHandle

    internal val playerViewForTesting: SSCoreVideoRewardedAdView?
        get() = playerView

    /**
     * Assigned only after all three checks in onCreate pass; while it is null, release() and
     * installAdReportButton return at once and every dispatch is dropped.
     */
    private var session: HouseVASTSession? = null
    private var playerView: SSCoreVideoRewardedAdView? = null
    private var playerViewAdapter: HouseVASTPlayerViewAdapter? = null
    private var fullScreenView: HouseVASTFullScreenContentView? = null

    /**
     * Carries the deferred pause, the end guard recheck and the modal tracker's timer; release()
     * drops all of them with removeCallbacksAndMessages(null).
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Writes one development log line with uptime, message, position, duration and the gating
     * flags; missing view or receiver values print as null.
     */
    private fun traceLogger(message: String) {
        val view = playerView
        val receiver = screenOffReceiver
        val instance = SSCoreLogger.DEVELOPMENT
        val sb = StringBuilder().apply {
            append("HouseVAST trace t=")
            append(SystemClock.uptimeMillis())
            append(' ')
            append(message)
            append(" pos=")
            append(view?.currentMs)
            append('/')
            append(view?.durationMs)
            append(" completed=")
            append(isPlaybackCompleted)
            append(" fg=")
            append(foreground)
            append(" unlocked=")
            append(receiver?.isScreenUnlocked)
            append(" pending=")
            append(resumePending)
        }
        instance.debug(sb.toString())
    }

    /**
     * Logs the event's simple class name, then forwards it to the session; it does nothing when no
     * session is attached.
     */
    private fun dispatch(event: HouseVASTPlayerEvent) {
        traceLogger(
            "event ${event::class.java.simpleName}"
        )
        session?.dispatch(event)
    }

    /**
     * When the tracker decides a modal is gone it sends ModalDismissed with that kind straight to
     * the session; the lifecycle methods feed it onPaused and onResumed.
     */
    private val modalTracker = HouseVASTModalTracker(mainHandler, VIEW_NAVIGATION_GRACE_MS, { kind ->
        traceLogger(
            "event ${HouseVASTPlayerEvent.ModalDismissed::class.java.simpleName}"
        )
        session?.dispatch(HouseVASTPlayerEvent.ModalDismissed(kind))
    })

    // Audio focus is requested and abandoned only; focus changes are ignored.
    private val audioFocus = HouseVASTAudioFocus { _ -> }

    /**
     * True only between onResume and onPause; together with an unlocked screen it gates both
     * Resume events and actual playback.
     */
    private var foreground = false

    /**
     * The adapter's only way back into the activity; isResuming reports whether a Resume is
     * currently outstanding.
     */
    private val adapterHost = object : HouseVASTPlayerViewAdapter.Host {
        override fun isResuming() = resumeDispatched

        override fun dispatch(event: HouseVASTPlayerEvent) {
            traceLogger(
                "event ${event::class.java.simpleName}"
            )
            session?.dispatch(event)
        }

        // release() runs before finish() so the session still gets Close while this activity is
        // attached to it.
        override fun closeByView() {
            release()
            finish()
        }

        // Fail is dispatched before release(), so the session sees Fail first and then Close,
        // unless it was already marked destroyed.
        override fun failByView(error: HouseVASTError) {
            dispatch(HouseVASTPlayerEvent.Fail(error))
            release()
            finish()
        }

        // When playback is allowed, this sends the first Resume of the period unless playback has
        // completed. When it is not allowed, a pause is posted instead.
        override fun onPreparedByView() {
            if (foreground && screenOffReceiver?.isScreenUnlocked == true) {
                if (!isPlaybackCompleted && !resumeDispatched) {
                    resumeDispatched = true
                    traceLogger(
                        "event ${HouseVASTPlayerEvent.Resume::class.java.simpleName}"
                    )
                    session?.dispatch(HouseVASTPlayerEvent.Resume)
                }
            } else {
                // Pause on the next message if playback is still not allowed then.
                mainHandler.post {
                    // The condition is read again when the message runs, so an onResume or unlock
                    // in between leaves playback running.
                    if (!(foreground && screenOffReceiver?.isScreenUnlocked == true)) {
                        playerControl.pause()
                    }
                }
            }
        }

        // Dropping a held resume here keeps a later unlock or onResume from restarting finished
        // playback.
        override fun onCompletedByView() {
            resumePending = false
            HouseVASTScreenKeep.stop(this@SSCoreHouseVASTPlayerActivity)
        }

        override fun onOptOutOpenedByView() {
            // The opt-out page opens outside this activity, so track it as view navigation.
            modalTracker.beginViewNavigation(HouseVASTModalKind.OPT_OUT)
            // The tracker is already timing the navigation when the session hears of the modal.
            dispatch(HouseVASTPlayerEvent.ModalPresented(HouseVASTModalKind.OPT_OUT))
        }
    }

    /**
     * Handed to the session in onCreate and taken back in release(), so commands reach
     * handleCommand only while attached.
     */
    private val commandSink =
        HouseVASTCommandSink { command -> handleCommand(command) }

    // Registered in onCreate and unregistered on release.
    private var screenOffReceiver: HouseVASTScreenOffReceiver? = null
    /**
     * Set when Resume is sent and cleared in onPause together with the matching Pause; it stops
     * duplicate Resumes when onResume, the unlock callback and the prepared callback all fire.
     */
    private var resumeDispatched = false
    /**
     * Set when a resume is requested while backgrounded or locked; consumed by the next allowed
     * onResume or unlock, and cleared on completion.
     */
    private var resumePending = false
    /**
     * Opaque value from register, given back to unregister in onDestroy.
     */
    private var backInvokedHandle: Any? = null
    /**
     * Makes release() run once even though close paths call it and onDestroy calls it again.
     */
    private var destroyed = false

    /**
     * The window is set up first. A failed session check finishes before any view or receiver
     * exists and leaves session null, so the later onDestroy release returns immediately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        // Window features have to be requested before content is set, which happens below in
        // setTo.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        HouseVASTFullScreenContentView.Companion.hideNavigationBar(this)

        val key = intent?.getStringExtra(EXTRA_SESSION_KEY)
        val session = HouseVASTSessionRegistry.get(key)
        if (session == null) {
            SSCoreLogger.DEFAULT.warn("The house VAST session is not found. Finish without notification.")
            finish()
            return
        }
        // isAttached is tested before tryAttachActivity; a false result from the attach is logged
        // as a destroyed session.
        if (session.isAttached) {
            SSCoreLogger.DEFAULT.warn("The house VAST session is already shown. Finish without notification.")
            finish()
            return
        }
        if (!session.tryAttachActivity(this)) {
            SSCoreLogger.DEVELOPMENT.debug("The house VAST session is already destroyed.")
            finish()
            return
        }
        this.session = session
        session.commandSink = commandSink
        // The unlock callback repeats the unlocked branch of onResume but acts only in the
        // foreground; while backgrounded the work waits for onResume.
        screenOffReceiver = HouseVASTScreenOffReceiver.Companion().register(this) {
            // Called when the screen gets unlocked; acts only while in the foreground.
            if (!foreground) return@register
            if (!isPlaybackCompleted && !resumeDispatched) {
                resumeDispatched = true
                traceLogger(
                    "event ${HouseVASTPlayerEvent.Resume::class.java.simpleName}"
                )
                this.session?.dispatch(HouseVASTPlayerEvent.Resume)
            }
            modalTracker.onResumed()
            if (resumePending) {
                resumePending = false
                resumePlayback()
            }
        }

        val view = HouseVASTFullScreenContentView.Companion.setTo(this)
        this.fullScreenView = view

        val plan = session.plan
        val resources = session.resources
        // A null offset means no skip: no countdown and 0 passed to the view; an offset of 5000
        // shows the countdown and passes 5000.
        val skipOffsetMs = HouseVASTPlayerContexts.skipOffsetMs(plan)
        val videoView = SSCoreVideoRewardedAdView.create(
            context = this,
            videoUri = HouseVASTPlayerContexts.videoUri(plan, resources),
            endCardContextVAMP = HouseVASTPlayerContexts.endCardContext(plan, resources),
            infoContext = HouseVASTPlayerContexts.infoContext(plan, resources),
            adContext = HouseVASTPlayerContexts.adContext(plan),
            muted = false,
            showCountDown = skipOffsetMs != null,
            skipOffsetMs = skipOffsetMs ?: 0,
        )
        // The adapter needs to know whether an end card image was loaded.
        val adapter = HouseVASTPlayerViewAdapter(plan, resources.endCardImage != null, skipOffsetMs, adapterHost)
        // Set as the view's listener, so view callbacks pass through the adapter into adapterHost.
        playerViewAdapter = adapter
        videoView.listener = adapter
        this.playerView = videoView
        view.setPlayerView(videoView)

        // Must follow the session assignment above, since installAdReportButton returns when
        // session is null.
        installAdReportButton(videoView)

        // Start measurement once the player view is in place.
        view.startMeasurement(session, videoView, skipOffsetMs != null)

        // Back-invoked callbacks go through onBackPressed, so both back routes follow one policy.
        backInvokedHandle = HouseVASTBackInvoked.INSTANCE.register(this) { onBackPressed() }
    }

    /**
     * Opening the report begins an own modal, reports ModalPresented and pauses playback; closing
     * only ends the modal, and resuming is left to the session's commands.
     */
    private fun installAdReportButton(videoView: SSCoreVideoRewardedAdView) {
        val binding = HouseVASTAdReportBinding(
            this,
            session ?: return,
            videoView.getFooterRow(),
            {
                modalTracker.beginOwn(HouseVASTModalKind.AD_REPORT)
                dispatch(HouseVASTPlayerEvent.ModalPresented(HouseVASTModalKind.AD_REPORT))
                playerControl.pause()
            },
            {
                modalTracker.end(HouseVASTModalKind.AD_REPORT)
            },
        )
        // Install into the player's public footer row.
        adReportButtonInstaller.install(this, videoView.getFooterRow(), binding.listener, binding.buttonListener)
    }

    // The normal close path calls release() before finish(), so the call here becomes a no-op
    // through the destroyed flag.
    override fun onDestroy() {
        // The back callback is unregistered before teardown, and the handle is cleared so it is
        // not passed again.
        HouseVASTBackInvoked.INSTANCE.unregister(this, backInvokedHandle)
        backInvokedHandle = null
        release()
        super.onDestroy()
    }

    /**
     * foreground goes false first so that posted checks and later resume requests see playback as
     * not allowed and hold it.
     */
    override fun onPause() {
        traceLogger("onPause")
        foreground = false
        HouseVASTScreenKeep.stop(this)
        audioFocus.stop(this)
        if (resumeDispatched) {
            // A Pause event only follows a dispatched Resume.
            resumeDispatched = false
            traceLogger(
                "event ${HouseVASTPlayerEvent.Pause::class.java.simpleName}"
            )
            session?.dispatch(HouseVASTPlayerEvent.Pause)
            playerControl.pause()
        }
        // Pause the view-navigation grace without dismissing the modal yet.
        modalTracker.onPaused()
        super.onPause()
    }

    /**
     * Screen keep-on and audio focus start on each resume; if the screen is still locked, the
     * unlock callback does the Resume work later.
     */
    override fun onResume() {
        super.onResume()
        traceLogger("onResume")
        foreground = true
        HouseVASTScreenKeep.start(this)
        audioFocus.start(this)
        // Resume here as well when the screen is already unlocked.
        val receiver = screenOffReceiver
        if (receiver != null && receiver.isScreenUnlocked && foreground) {
            if (!isPlaybackCompleted && !resumeDispatched) {
                resumeDispatched = true
                traceLogger(
                    "event ${HouseVASTPlayerEvent.Resume::class.java.simpleName}"
                )
                session?.dispatch(HouseVASTPlayerEvent.Resume)
            }
            modalTracker.onResumed()
            if (resumePending) {
                resumePending = false
                resumePlayback()
            }
        }
    }

    /**
     * During playback back is swallowed; after completion it walks the view's history before
     * closing.
     */
    override fun onBackPressed() {
        // Without a player view back just closes; while playing, back is ignored.
        val videoView = playerView
        if (videoView == null) {
            release()
            finish()
            return
        }
        // This also returns while the adapter reports not completed before the view is prepared.
        if (!isPlaybackCompleted) return
        if (videoView.canGoBack()) {
            // Go back in the player view's history first.
            videoView.goBack()
        } else {
            release()
            finish()
        }
    }

    /**
     * Called only for configuration changes the activity handles itself rather than by being
     * recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Let the player's layout adjust itself to an orientation change.
        playerView?.changeLayout(newConfig.orientation)
    }

    /**
     * Runs for each command the session pushes through commandSink; every command is logged by its
     * simple class name first.
     */
    private fun handleCommand(command: HouseVASTPlayerCommand) {
        traceLogger(
            "command ${command::class.java.simpleName}"
        )
        when (command) {
            is HouseVASTPlayerCommand.OpenClickThrough -> {
                // Track the external app as a modal unless the activity closes right after opening;
                // a failed launch ends it again.
                if (!command.closeAfterOpen) {
                    modalTracker.begin(HouseVASTModalKind.CLICK_THROUGH)
                }
                // opened is false only for NotLaunchException; that failure is logged and other
                // exceptions propagate.
                val opened = try {
                    HouseVASTExternalAppLauncher.INSTANCE.startApp(this, command.url)
                    true
                } catch (_: HouseVASTExternalAppLauncher.NotLaunchException) {
                    SSCoreLogger.DEFAULT.warn(
                        "Could not open the landing page: " +
                            HouseVASTExternalAppLauncher.NotLaunchException::class.java.simpleName
                    )
                    false
                }
                // With closeAfterOpen the activity closes whether or not the launch worked, and no
                // modal was begun.
                if (command.closeAfterOpen) {
                    release()
                    finish()
                } else if (!opened) {
                    modalTracker.end(HouseVASTModalKind.CLICK_THROUGH)
                }
            }

            // OpenOptOut is handled by the iMark button itself.
            is HouseVASTPlayerCommand.OpenOptOut ->
                SSCoreLogger.DEVELOPMENT.debug("OpenOptOut is handled by the iMark button itself.")

            is HouseVASTPlayerCommand.SendClickThroughRequest -> {
                // An invalid URL is only logged; the sender gets the request only when
                // construction succeeds.
                try {
                    HouseVASTClickThrough(command.url, clickThroughSender).send()
                } catch (_: HouseVASTClickThrough.CanNotInstantiateException) {
                    SSCoreLogger.DEFAULT.warn(
                        "The click through URL is invalid: " +
                            HouseVASTClickThrough.CanNotInstantiateException::class.java.simpleName
                    )
                }
            }

            // Goes through the same end guard and gating as any other resume.
            HouseVASTPlayerCommand.ResumePlayback -> resumePlayback()

            // SwitchAutoInstall is handled by the install button itself.
            is HouseVASTPlayerCommand.SwitchAutoInstall ->
                SSCoreLogger.DEVELOPMENT.debug("SwitchAutoInstall is handled by the install button itself.")

            HouseVASTPlayerCommand.Close -> {
                release()
                finish()
            }
        }
    }

    /**
     * False whenever there is no adapter, as before onCreate builds it or after an early finish.
     */
    private val isPlaybackCompleted: Boolean
        get() = playerViewAdapter?.isCompleted == true

    // Resumes playback unless it is completed or too close to the end.
    private fun resumePlayback() {
        if (isPlaybackCompleted) return
        run GuardLabel@{
            val duration = playerControl.durationMs
            if (duration > 0) {
                val atEnd = playerControl.positionMs >= duration - END_GUARD_MS
                if (!atEnd) return@GuardLabel
                traceLogger("resume skipped near end")
                // Check again later so that the completion can arrive first.
                mainHandler.removeCallbacks(endGuardRunnable)
                mainHandler.postDelayed(endGuardRunnable, END_GUARD_WAIT_MS)
                return
            }
        }

        // Without foreground and an unlocked screen, hold the resume until both are given.
        if (foreground && screenOffReceiver?.isScreenUnlocked == true) {
            playerControl.play()
        } else {
            resumePending = true
        }
    }

    // Re-checks playback once after the end guard delay.
    private val endGuardRunnable = Runnable { endGuardRecheck() }

    /**
     * The recheck does not apply the end guard again, so unless completion has arrived it plays or
     * holds the resume.
     */
    private fun endGuardRecheck() {
        if (isPlaybackCompleted) return
        traceLogger("end guard recheck")
        if (foreground && screenOffReceiver?.isScreenUnlocked == true) {
            playerControl.play()
        } else {
            resumePending = true
        }
    }

    // Close requested by the session.
    fun closeFromSession() {
        release()
        finish()
    }

    /**
     * Returns when no session was attached or teardown already ran; otherwise it notifies the
     * session, frees the views, unregisters the receiver, clears timers and detaches last.
     */
    private fun release() {
        val session = this.session ?: return
        if (destroyed) return
        destroyed = true

        // A session already marked destroyed gets no second Close.
        if (!session.isDestroyed) {
            session.markDestroyed()
            session.dispatch(HouseVASTPlayerEvent.Close)
        }

        playerView?.release()
        playerView = null

        fullScreenView?.destroy()
        fullScreenView = null

        screenOffReceiver?.unregister(this)
        screenOffReceiver = null
        modalTracker.clear()
        // This also removes a pending end guard recheck and any deferred pause posted after
        // prepare.
        mainHandler.removeCallbacksAndMessages(null)

        session.commandSink = null
        session.detachActivity(this)
    }

    companion object {
        // Grace period handed to the modal tracker.
        const val VIEW_NAVIGATION_GRACE_MS = 2000L

        // Resume is skipped within this margin before the end of the video and checked again
        // after END_GUARD_WAIT_MS.
        const val END_GUARD_MS = 500
        const val END_GUARD_WAIT_MS = 1_000L

        /**
         * Scales the button by the display density before adding it to the footer row.
         */
        private val DEFAULT_AD_REPORT_BUTTON_INSTALLER = AdReportButtonInstaller { activity, footerRow, listener, buttonListener ->
            val density = activity.resources.displayMetrics.density
            SSCoreAdReportButton.addTo(footerRow, activity, density, 80, listener, buttonListener)
        }

        /**
         * Static and volatile, shared by all instances; a replacement takes effect when the next
         * activity installs its button in onCreate.
         */
        @JvmStatic
        @Volatile
        var adReportButtonInstaller: AdReportButtonInstaller = DEFAULT_AD_REPORT_BUTTON_INSTALLER

        /**
         * Restores the density-based default installer.
         */
        @JvmStatic
        fun resetAdReportButtonInstallerForTesting() {
            adReportButtonInstaller = DEFAULT_AD_REPORT_BUTTON_INSTALLER
        }

        /**
         * setFlags replaces any flags already on the intent; NO_USER_ACTION suppresses the
         * user-leave hint callback for this launch.
         */
        @JvmStatic
        fun newIntent(context: Context, sessionKey: HouseVASTSessionKey): Intent {
            return Intent(context, SSCoreHouseVASTPlayerActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_SESSION_KEY, sessionKey.encode())
                .setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }

        /**
         * Written by newIntent and read in onCreate to find the session in the registry.
         */
        const val EXTRA_SESSION_KEY = "sscore.housevast.session_key"

        /**
         * Built on first use and shared by all instances; each URL is sent as a GET with no body,
         * one after another.
         */
        private val DEFAULT_CLICK_THROUGH_SENDER_PROVIDER = lazy {
            val sender = SSCoreTrackingEventSender()
            HouseVASTTrackingSender { urls ->
                for (url in urls) {
                    sender.sendEvent(url, SSCoreHttpRequest.Method.GET, null)
                }
            }
        }
    }
}
