/*
 * Hosts a rewarded video ad as a full-size FrameLayout around a BasePlayerView, with sound, info
 * (iMark), countdown/skip, close, link-text and optional install controls placed in the player's
 * header and footer rows. Construction builds these controls and posts the video load to the UI
 * message queue. The player then reports prepare, playback, completion and errors through the
 * inner PlayerViewListener, which updates the position fields, feeds the countdown and forwards
 * each event to the public listener. The completed flag gates taps: before completion they resume
 * playback or are ignored, and after it they forward URLs. On completion the end card is shown and
 * the visible controls are swapped.
 */
package jp.obnotia.sscore.video.vamp

import android.content.Context
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import jp.obnotia.sscore.housevast.player.HouseVASTExternalAppLauncher
import jp.obnotia.sscore.logger.SSCoreLogContextValue
import jp.obnotia.sscore.logger.SSCoreLogger
import jp.obnotia.sscore.video.base.BasePlayerView
import jp.obnotia.sscore.video.base.SSCoreAdContext
import jp.obnotia.sscore.video.base.SSCoreEndCardContent
import jp.obnotia.sscore.video.base.SSCoreEndCardContext
import jp.obnotia.sscore.video.base.SSCoreInfoContext
import jp.obnotia.sscore.video.base.SSCoreObstructionViewType
import jp.obnotia.sscore.video.base.SSCorePlayerError

/**
 * The constructor is private, so instances come only from the companion's create and addTo
 * factories.
 */
class SSCoreVideoRewardedAdView private constructor(
    context: Context,
    private val videoUri: Uri,
    private val endCardContent: SSCoreEndCardContent?,
    private val infoContext: SSCoreInfoContext?,
    private val adContext: SSCoreAdContext?,
    private val muted: Boolean,
    private val showCountDown: Boolean,
    private val skipOffsetMs: Int,
) : FrameLayout(context) {

    /**
     * Receives every event this view reports; while it is null, those events are dropped.
     */
    var listener: SSCoreVideoRewardedAdViewListener? = null

    /**
     * PlayerViewListener callbacks use countDownView, which is only assigned later in init by
     * setupVAMPComponents, so player callbacks must not arrive before construction finishes.
     */
    private val playerView: BasePlayerView = BasePlayerView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setListener(PlayerViewListener())
    }

    /**
     * Updated on each playback callback and 0 until the first one, so remainingMs equals
     * durationMs minus this value, floored at 0.
     */
    var currentMs: Int = 0
        private set
    var durationMs: Int = 0
        private set
    /**
     * Holds the raw skipOffsetMs until onPrepare replaces it with the clamped value from
     * adjustSkipOffset.
     */
    var adjustedSkipOffsetMs: Int = skipOffsetMs
        private set
    /**
     * Set to true only in onComplete and never reset; the click handlers check it.
     */
    private var completed: Boolean = false

    private lateinit var linkTextButton: LinkTextButton
    private lateinit var countDownView: CountDownView
    /**
     * Non-null only when adContext has an installButtonConfig. When present, it takes the place of
     * the link text and changes the clickable-area key on the end card.
     */
    private var installButton: InstallButton? = null

    /**
     * 動画の残り再生時間 (ミリ秒) を返します. 負の値にはなりません.
     */
    val remainingMs: Int
        get() = (durationMs - currentMs).coerceAtLeast(0)

    init {
        logger.debug("Initializing", SSCoreLogContextValue.url(videoUri))
        // With splitting disabled, simultaneous touches are not dispatched to different child
        // controls at the same time.
        setMotionEventSplittingEnabled(false)

        addView(playerView)
        setupVAMPComponents()

        logger.debug("Scheduling video load with muted=$muted")
        // Deferring the load lets a caller that gets the view from create or addTo assign listener
        // before loading starts.
        post { loadVideo(this) }
    }

    // --- Public Methods ---

    /**
     * プレイヤーのレイアウトを切り替えます.
     *
     * @param layoutSwitch レイアウトの種類
     */
    fun changeLayout(layoutSwitch: Int) {
        playerView.changeLayout(layoutSwitch)
    }

    /**
     * エンドカードが VAMPEndCardContent の場合に、戻る操作が可能かどうかを取得します.
     *
     * @return 戻る操作が可能であれば true
     */
    fun canGoBack(): Boolean = (endCardContent as? VAMPEndCardContent)?.canGoBack() ?: false

    /**
     * エンドカードが VAMPEndCardContent の場合に、戻る操作を行います.
     */
    fun goBack() {
        (endCardContent as? VAMPEndCardContent)?.goBack()
    }

    /**
     * 動画再生が完了したかどうかを取得します.
     *
     * @return 完了していれば true
     */
    fun isCompleted(): Boolean = completed

    /**
     * 動画の再生が終了しているかどうかを返します.
     *
     * @return 終了していれば true
     */
    fun isPlaybackEnded(): Boolean = completed || playerView.isPlaybackEnded()

    /**
     * 動画の再生を一時停止します.
     */
    fun pause() {
        playerView.pause()
    }

    /**
     * オブジェクトが保持しているリソースを解放します.
     */
    fun release() {
        playerView.release()
    }

    /**
     * 一時停止した動画再生を再開します.
     */
    fun resume() {
        playerView.play()
    }

    /**
     * フッターエリアへのアクセスを提供します.
     */
    fun getFooterRow(): FrameLayout = playerView.getFooterRow()

    /**
     * 指定したタイプのオブストラクションビューを返します.
     */
    fun getObstructionView(
        type: SSCoreObstructionViewType,
    ): View = when (type) {
        // The countdown view is created and held here rather than by playerView, so this type is
        // answered locally and all others are delegated.
        SSCoreObstructionViewType.COUNT_DOWN_VIEW -> countDownView
        else -> playerView.getObstructionView(type)
    }

    /**
     * リンクテキストを設定します
     */
    fun setLinkText(text: String) {
        linkTextButton.setLinkText(text)
        // The link text and install button share the footer's bottom-end corner, so once an
        // install button exists the link text stays hidden even after new text is set.
        if (installButton != null) {
            linkTextButton.hide()
        }
    }

    // --- Internal and Private Methods ---

    private fun setupVAMPComponents() {
        logger.debug("setupVAMPComponents: start")

        logger.debug("setupVAMPComponents: adding SoundButton")
        playerView.addSoundButton()

        logger.debug("setupVAMPComponents: adding iMarkButton")
        if (infoContext != null) {
            // Tapping iMark first notifies the listener and then opens the URL through the
            // external launcher.
            playerView.addIMarkButton(infoContext) { url ->
                listener?.onIMarkClicked(this, url)
                navigateToUrl(url)
            }
            logger.debug("setupVAMPComponents: addIMarkButton returned")
        } else {
            logger.debug("setupVAMPComponents: infoContext is null, skipping iMarkButton")
        }

        logger.debug("setupVAMPComponents: creating CountDownView")
        // Placed at the top-end of the header row; a skip tap seeks to the end and reports
        // onSkipped.
        countDownView = CountDownView.addTo(
            playerView.getHeaderRow(),
            Gravity.TOP or Gravity.END,
            showCountDown,
        ).apply {
            setListener { onSkipClicked() }
        }
        logger.debug("setupVAMPComponents: CountDownView added")

        logger.debug("setupVAMPComponents: adding CloseButton")
        // Close notifies the listener and then releases the player.
        playerView.addCloseButton { onCloseClicked() }

        logger.debug("setupVAMPComponents: creating LinkTextButton")
        linkTextButton = LinkTextButton.addTo(
            playerView.getFooterRow(),
            Gravity.BOTTOM or Gravity.END,
        ).apply {
            // A link-text tap only notifies the listener; no navigation happens here.
            setOnClickListener { handleLinkTextTap(this@SSCoreVideoRewardedAdView, it) }
        }
        adContext?.linkText?.let(::setLinkText)

        adContext?.installButtonConfig?.let {
            logger.debug("setupInstallButton: installConfig exists")
            // A PMP config, when present, overrides the default button texts and widens the
            // padding.
            val pmpConfig = adContext.pmpConfig
            val buttonText: String?
            val buttonTextExtra: String?
            val padding: Int
            if (pmpConfig != null) {
                logger.debug("setupInstallButton: PMP config exists")
                buttonText = pmpConfig.ctaButtonText
                buttonTextExtra = pmpConfig.ctaButtonTextExtra
                // The padding grows with hSize and toInt truncates the result, e.g. hSize 2 gives
                // 5 + 12 = 17 and hSize 0.5 gives 5 + 3 = 8.
                padding = (5 + (pmpConfig.hSize * 6.0f)).toInt()
            } else {
                logger.debug("setupInstallButton: using default button text")
                buttonText = it.defaultButtonText
                buttonTextExtra = it.defaultButtonTextExtra
                padding = 5
            }

            installButton = InstallButton(
                context,
                buttonText,
                buttonTextExtra,
                padding,
                { isAutoInstall -> onInstallButtonClicked(isAutoInstall) },
            ).apply {
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    // Converts 5dp to pixels for the current display, e.g. 10px at density 2.0.
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt()
                    setMargins(0, 0, margin, margin)
                }
                // The button is hidden during playback only when enableOnPlaying is explicitly
                // false; null or true keeps it visible. showEndCard calls show() later.
                if (adContext.pmpConfig?.enableOnPlaying == false) {
                    visibility = View.GONE
                }
                playerView.getFooterRow().addView(this)
            }
            linkTextButton.hide()
            logger.debug("setupInstallButton: InstallButton created and added")
        }

        logger.debug("setupVAMPComponents: end")
    }

    /**
     * スキップ可能になるまでの時間を 1 秒以上、動画長と 120 秒の短い方以下に収めます.
     * 動画長が取得できない場合はスキップさせません.
     */
    private fun adjustSkipOffset(skipOffsetMs: Int, durationMs: Int): Int {
        // Without a positive duration, the offset becomes Int.MAX_VALUE so playback never reaches
        // it.
        if (durationMs <= 0) {
            return Int.MAX_VALUE
        }
        // The offset is capped by both 120 s and the duration and then raised to at least 1 s. For
        // example, 5000 with a 30000 duration stays 5000, 200000 with 180000 gives 120000, and
        // 5000 with 800 gives 800, which is raised to 1000.
        val offset = minOf(skipOffsetMs, minOf(120000, durationMs))
        if (offset < 1000) {
            return 1000
        }
        return offset
    }

    private fun navigateToUrl(url: String) {
        try {
            // Only NotLaunchException is caught and logged; any other exception propagates to the
            // caller.
            HouseVASTExternalAppLauncher.INSTANCE.startApp(context, url)
            logger.debug("navigateToUrl: successfully launched", SSCoreLogContextValue.url(url))
        } catch (e: HouseVASTExternalAppLauncher.NotLaunchException) {
            logger.error(
                "navigateToUrl: failed to navigate (" +
                    HouseVASTExternalAppLauncher.NotLaunchException::class.java.simpleName + ")",
                SSCoreLogContextValue.url(url),
            )
        }
    }

    private fun onAdClick() {
        logger.debug("onAdClick: called, isCompleted=$completed")
        // Before completion, a tap on the video resumes playback instead of clicking through.
        if (!completed) {
            logger.debug("onAdClick: not completed, resuming playback")
            playerView.play()
            return
        }
        val clickThroughUrl = adContext?.clickThroughUrl
        // A missing or empty click-through URL produces no event.
        if (!clickThroughUrl.isNullOrEmpty()) {
            listener?.onAdClicked(this, clickThroughUrl)
        }
    }

    private fun onCloseClicked() {
        listener?.onClosed(this)
        // Resources are released after the listener has been notified, so the listener still sees
        // a live view.
        release()
    }

    private fun onInstallAreaClick() {
        logger.debug("onInstallAreaClick: called, isCompleted=$completed")
        // Taps on the install area count only after completion, once showEndCard has routed them
        // here with the "install" key.
        if (!completed) {
            logger.debug("onInstallAreaClick: not completed, ignoring")
            return
        }
        val landingPageUrl = adContext?.installButtonConfig?.landingPageUrl
        if (!landingPageUrl.isNullOrEmpty()) {
            // The auto-install flag is read from the button, defaulting to false when no button
            // exists.
            listener?.onInstallButtonClicked(this, landingPageUrl, installButton?.isAutoInstall ?: false)
        }
    }

    private fun onInstallButtonClicked(isAutoInstall: Boolean) {
        logger.debug("onInstallButtonClicked: isAutoInstall=$isAutoInstall, isCompleted=$completed")
        // Before completion the button's own toggle still happens, but nothing is forwarded.
        if (!completed) {
            logger.debug("onInstallButtonClicked: not completed, toggle only")
            return
        }
        val landingPageUrl = adContext?.installButtonConfig?.landingPageUrl
        if (!landingPageUrl.isNullOrEmpty()) {
            listener?.onInstallButtonClicked(this, landingPageUrl, isAutoInstall)
        }
    }

    private fun onSkipClicked() {
        // The listener is told about the skip right after the seek to the end is requested.
        playerView.seekToEnd()
        listener?.onSkipped(this)
    }

    private fun showEndCard(isEndCardClickable: Boolean) {
        logger.debug("showEndCard: called (isEndCardClickable=$isEndCardClickable)")
        // show returns true when the end card is displayed; the listener is notified only then,
        // but the control swaps below run in either case.
        if (endCardContent?.show(playerView) == true) {
            listener?.onEndCardWebViewShown(this)
        }
        countDownView.hide()
        playerView.hideSoundButton()
        playerView.showIMarkButton()
        playerView.showCloseButton()
        // For a non-clickable end card, the clickable area and link text are hidden, and the
        // install button is left as it was.
        if (!isEndCardClickable) {
            playerView.hideClickableArea()
            linkTextButton.hide()
            logger.debug("showEndCard: endcard is not clickable, hiding clickable elements")
            return
        }
        installButton?.show()
        if (installButton != null) {
            logger.debug("showEndCard: InstallButton exists, switching to KEY_INSTALL")
            // The "install" key makes clickable-area taps arrive in onClickContent as "install",
            // which routes them to onInstallAreaClick.
            playerView.setClickableAreaKey("install")
        } else {
            logger.debug("showEndCard: showing LinkTextButton")
            linkTextButton.show()
        }
        logger.debug("showEndCard: completed")
    }

    // --- Listener Classes ---
    private inner class PlayerViewListener : BasePlayerView.SSCoreVideoPlayerViewListener {
        override fun onPrepare(durationMs: Int) {
            this@SSCoreVideoRewardedAdView.durationMs = durationMs
            // The clamp runs here because it needs the real duration, e.g. duration 0 makes skip
            // unreachable.
            adjustedSkipOffsetMs = adjustSkipOffset(skipOffsetMs, durationMs)
            countDownView.prepare(durationMs, adjustedSkipOffsetMs)
            listener?.onPrepared(this@SSCoreVideoRewardedAdView, durationMs)
        }

        override fun onPlayback(currentMs: Int) {
            this@SSCoreVideoRewardedAdView.currentMs = currentMs
            countDownView.onPlayback(currentMs)
            listener?.onProgress(this@SSCoreVideoRewardedAdView, currentMs, durationMs)
            // Each playback tick asks the listener whether skipping is allowed; with no listener,
            // this path never enables skip.
            if (listener?.onCanSkip(this@SSCoreVideoRewardedAdView) == true) {
                countDownView.enableSkip()
            }
        }

        override fun onComplete(isEndCardClickable: Boolean) {
            logger.debug("onComplete")
            // The flag is set before notifying and showing the end card, so the listener and any
            // later taps already see the completed state.
            completed = true
            listener?.onCompleted(this@SSCoreVideoRewardedAdView)
            showEndCard(isEndCardClickable)
        }

        override fun onError(error: SSCorePlayerError) {
            listener?.onError(this@SSCoreVideoRewardedAdView, error)
        }

        override fun onMuteChanged(muted: Boolean) {
            listener?.onMuteStateChanged(this@SSCoreVideoRewardedAdView, muted)
        }

        override fun onBuffering(bufferedPercent: Int) {
            listener?.onBuffering(this@SSCoreVideoRewardedAdView, bufferedPercent)
        }

        override fun onClickContent(key: String) {
            // Any key other than "install" is treated as a tap on the ad.
            if (key == "install") {
                onInstallAreaClick()
            } else {
                onAdClick()
            }
        }
    }

    companion object {
        private val logger = SSCoreLogger.DEVELOPMENT

        /**
         * Creates the view and adds it to the group filling both dimensions, using the group's
         * context.
         */
        @JvmStatic
        fun addTo(
            group: ViewGroup,
            videoUri: Uri,
            endCardContent: SSCoreEndCardContent? = null,
            infoContext: SSCoreInfoContext? = null,
            adContext: SSCoreAdContext? = null,
            muted: Boolean = false,
            showCountDown: Boolean = true,
            skipOffsetMs: Int = 5000,
        ): SSCoreVideoRewardedAdView {
            return create(
                group.context,
                videoUri,
                endCardContent,
                infoContext,
                adContext,
                muted,
                showCountDown,
                skipOffsetMs,
            ).also {
                group.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }

        /**
         * Passes endCardContent through unchanged; nothing here wires its close action.
         */
        @JvmStatic
        fun create(
            context: Context,
            videoUri: Uri,
            endCardContent: SSCoreEndCardContent? = null,
            infoContext: SSCoreInfoContext? = null,
            adContext: SSCoreAdContext? = null,
            muted: Boolean = false,
            showCountDown: Boolean = true,
            skipOffsetMs: Int = 5000,
        ): SSCoreVideoRewardedAdView {
            return SSCoreVideoRewardedAdView(
                context,
                videoUri,
                endCardContent,
                infoContext,
                adContext,
                muted,
                showCountDown,
                skipOffsetMs,
            )
        }

        /**
         * Overload that takes an end card context instead of ready content and adds the result
         * full-size to the group.
         */
        @JvmStatic
        fun addTo(
            group: ViewGroup,
            videoUri: Uri,
            endCardContextVAMP: SSCoreEndCardContext?,
            infoContext: SSCoreInfoContext? = null,
            adContext: SSCoreAdContext? = null,
            muted: Boolean = false,
            showCountDown: Boolean = true,
            skipOffsetMs: Int = 5000,
        ): SSCoreVideoRewardedAdView {
            return create(
                group.context,
                videoUri,
                endCardContextVAMP,
                infoContext,
                adContext,
                muted,
                showCountDown,
                skipOffsetMs,
            ).also {
                group.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }

        @JvmStatic
        fun create(
            context: Context,
            videoUri: Uri,
            endCardContextVAMP: SSCoreEndCardContext?,
            infoContext: SSCoreInfoContext? = null,
            adContext: SSCoreAdContext? = null,
            muted: Boolean = false,
            showCountDown: Boolean = true,
            skipOffsetMs: Int = 5000,
        ): SSCoreVideoRewardedAdView {
            // Content is built only when the context reports a valid end card; otherwise the view
            // has no end card and showEndCard just swaps controls.
            val endCardContent = endCardContextVAMP?.takeIf {
                it.hasValidEndCard()
            }?.let {
                VAMPEndCardContent(it)
            }
            return SSCoreVideoRewardedAdView(
                context,
                videoUri,
                endCardContent,
                infoContext,
                adContext,
                muted,
                showCountDown,
                skipOffsetMs,
            ).also { view ->
                endCardContent?.setCloseListener {
                    // Closing from the end card takes the same path as the close button: notify
                    // the listener, then release.
                    view.onCloseClicked()
                }
            }
        }

        /**
         * As a companion member it can reach the view's private playerView, videoUri and muted;
         * the load comes first, then the mute state is applied.
         */
        private fun loadVideo(view: SSCoreVideoRewardedAdView) {
            logger.debug("Now loading video")
            view.playerView.load(view.videoUri)
            view.playerView.setMuted(view.muted)
        }

        // 個別ビューのタップ処理をヘルパーメソッドとして定義
        private fun handleLinkTextTap(view: SSCoreVideoRewardedAdView, tappedView: View) {
            // Only forwards the tap to the view's listener, if one is set.
            view.listener?.onLinkTextTapped(view)
        }
    }
}
