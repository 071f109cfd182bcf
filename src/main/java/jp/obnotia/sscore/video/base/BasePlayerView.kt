/*
 * Plays one video with MediaPlayer on a SurfaceView and lays the ad's controls over it. load
 * creates the player and prepares it asynchronously. The prepared callback then starts playback
 * and the 250 ms ticker. Both natural completion and seekToEnd pass through complete, which
 * reports the end once. The prepared, ended and muted flags are shared by these paths and gate
 * play, pause and the error code, while the buttons are built hidden and appear only through the
 * add and show methods.
 */
package jp.obnotia.sscore.video.base

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The video player: the video on a surface, a clickable area over it, a header row and a footer row
 * for the ad's controls, and the sound, information and close buttons. Its listener hears the
 * video's length once prepared, the position while it plays, the end, errors, the sound and
 * buffering, and taps on the video.
 */
class BasePlayerView(context: Context) : FrameLayout(context) {
    interface SSCoreVideoPlayerViewListener {
        fun onPrepare(durationMs: Int)
        fun onPlayback(currentMs: Int)
        /**
         * This view always passes true.
         */
        fun onComplete(isEndCardClickable: Boolean)
        /**
         * Receives the current clickableAreaKey.
         */
        fun onClickContent(key: String)
        fun onError(error: SSCorePlayerError)
        fun onMuteChanged(muted: Boolean)
        fun onBuffering(bufferedPercent: Int)
    }

    private var listener: SSCoreVideoPlayerViewListener? = null
    private var player: MediaPlayer? = null
    private var prepared = false
    /**
     * Once set, ended stays set for the view's life: neither release nor load clears it, and play
     * and complete both check it.
     */
    private var ended = false
    /**
     * Kept apart from the player so that load can apply it to a new one.
     */
    private var muted = false
    private var clickableAreaKey = "content"
    private val surface = SurfaceView(context)
    private val clickableArea = View(context).apply { setOnClickListener { listener?.onClickContent(clickableAreaKey) } }
    private val headerRow = FrameLayout(context)
    private val footerRow = FrameLayout(context)
    /**
     * Declared after headerRow because property initializers run in order and button adds each
     * view to its row; the sound and information buttons share the top-start corner.
     */
    private val soundButton = button("Sound", Color.rgb(0x2e, 0x7d, 0x32), Gravity.TOP or Gravity.START, headerRow)
    private val iMarkButton = button("Ad info", Color.rgb(0x15, 0x65, 0xc0), Gravity.TOP or Gravity.START, headerRow)
    private val closeButton = button("Close", Color.rgb(0xc6, 0x28, 0x28), Gravity.TOP or Gravity.END, headerRow)

    /** Reports the position while the video plays, four times a second. */
    private val ticker = object : Runnable {
        override fun run() {
            // Reposts itself every 250 ms even while paused and reports only when prepared and
            // playing; only complete and release stop it.
            player?.takeIf { prepared && it.isPlaying }?.let { listener?.onPlayback(it.currentPosition) }
            postDelayed(this, 250)
        }
    }

    init {
        setBackgroundColor(Color.BLACK)
        // The order of the adds sets the stacking: the video at the bottom, the tap area over it,
        // and both rows on top so their buttons get taps first.
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(clickableArea, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(headerRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(footerRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            // Whichever of surface and player comes second attaches the display; this covers a
            // player made before the surface, and load covers the other case.
            override fun surfaceCreated(holder: SurfaceHolder) = player?.setDisplay(holder) ?: Unit
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = player?.setDisplay(null) ?: Unit
        })
    }

    private fun button(text: String, color: Int, gravity: Int, row: FrameLayout) = TextView(context).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
        // Padding is 8 dp at the sides and 4 dp at top and bottom, with 8 dp margins, and every
        // button starts GONE.
        val pad = dp(8)
        setPadding(pad, pad / 2, pad, pad / 2)
        visibility = View.GONE
        row.addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity).apply { setMargins(pad, pad, pad, pad) })
    }

    private fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    fun setListener(listener: SSCoreVideoPlayerViewListener?) {
        this.listener = listener
    }

    /** Prepares the video and plays it once prepared. */
    fun load(uri: Uri) {
        player = MediaPlayer().apply {
            // Position reports begin only here, once the duration is known and playback has
            // started.
            setOnPreparedListener {
                prepared = true
                listener?.onPrepare(it.duration)
                it.start()
                post(ticker)
            }
            setOnCompletionListener { complete() }
            // The error code depends on whether preparation finished; returning true marks the
            // error handled, so MediaPlayer does not also call the completion listener.
            setOnErrorListener { _, _, _ ->
                listener?.onError(SSCorePlayerError(if (prepared) SSCorePlayerError.Code.PLAYBACK_FAILED else SSCorePlayerError.Code.PREPARE_FAILED))
                true
            }
            setOnBufferingUpdateListener { _, percent -> listener?.onBuffering(percent) }
            try {
                setDataSource(context, uri)
                // Attaches the display now only if the surface already exists; otherwise
                // surfaceCreated does it.
                surface.holder.surface?.takeIf { it.isValid }?.let { setDisplay(surface.holder) }
                // Carries a mute set before load over to the new player.
                setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
                prepareAsync()
            } catch (e: Exception) {
                // A failing setDataSource is reported like a failed preparation; the player stays
                // assigned but never prepares.
                listener?.onError(SSCorePlayerError(SSCorePlayerError.Code.PREPARE_FAILED))
            }
        }
    }

    private fun complete() {
        // Natural completion and seekToEnd can both land here, and the flag lets only the first of
        // them report.
        if (ended) return
        ended = true
        removeCallbacks(ticker)
        // A last position equal to the duration lets listeners see progress reach the end, e.g.
        // 30000 of 30000 ms, even when the last tick came up to 250 ms earlier.
        player?.let { if (prepared) listener?.onPlayback(it.duration) }
        listener?.onComplete(true)
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        val volume = if (muted) 0f else 1f
        player?.setVolume(volume, volume)
        soundButton.text = if (muted) "Muted" else "Sound"
        soundButton.setBackgroundColor(if (muted) Color.DKGRAY else Color.rgb(0x2e, 0x7d, 0x32))
        listener?.onMuteChanged(muted)
    }

    fun play() {
        // Ignored before preparation and after the end.
        if (prepared && !ended) player?.start()
    }

    fun pause() {
        player?.takeIf { prepared && it.isPlaying }?.pause()
    }

    /** Ends the video now, as if it had played to its end. */
    fun seekToEnd() {
        // The player is not actually sought; it is paused, and complete runs its once-only end
        // report.
        pause()
        complete()
    }

    fun isPlaybackEnded() = ended

    fun release() {
        // Stops the ticker before freeing the player, while muted keeps its value.
        removeCallbacks(ticker)
        player?.release()
        player = null
        prepared = false
    }

    /** Lays the player out again for the new orientation. */
    fun changeLayout(orientation: Int) = requestLayout()

    fun getHeaderRow(): FrameLayout = headerRow

    fun getFooterRow(): FrameLayout = footerRow

    fun getObstructionView(type: SSCoreObstructionViewType): View = when (type) {
        SSCoreObstructionViewType.CLOSE_BUTTON -> closeButton
        SSCoreObstructionViewType.IMARK_BUTTON -> iMarkButton
        SSCoreObstructionViewType.SOUND_BUTTON -> soundButton
        SSCoreObstructionViewType.FOOTER_VIEW -> footerRow
        SSCoreObstructionViewType.COUNT_DOWN_VIEW -> headerRow
    }

    /** Shows the sound button; a tap mutes or unmutes the video. */
    fun addSoundButton() {
        soundButton.visibility = View.VISIBLE
        // Each tap flips muted through setMuted, which also updates the label and colour.
        soundButton.setOnClickListener { setMuted(!muted) }
    }

    /** Sets up the information mark (shown by showIMarkButton): its icon or text, and a tap that opens the privacy page. */
    fun addIMarkButton(info: SSCoreInfoContext, onClick: (String) -> Unit) {
        iMarkButton.text = info.privacyText
        // iconImage is a file path; when it cannot be decoded, the button keeps only its text.
        info.iconImage?.let(BitmapFactory::decodeFile)?.let {
            iMarkButton.setCompoundDrawablesWithIntrinsicBounds(android.graphics.drawable.BitmapDrawable(resources, it), null, null, null)
        }
        iMarkButton.setOnClickListener { onClick(info.privacyURL) }
    }

    /** Sets up the close button (shown by showCloseButton). */
    fun addCloseButton(onClick: () -> Unit) {
        closeButton.setOnClickListener { onClick() }
    }

    fun hideSoundButton() {
        soundButton.visibility = View.GONE
    }

    fun showIMarkButton() {
        iMarkButton.visibility = View.VISIBLE
        // bringToFront puts the header row at the top of the stacking, above the footer row.
        headerRow.bringToFront()
    }

    fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        headerRow.bringToFront()
    }

    fun hideClickableArea() {
        clickableArea.visibility = View.GONE
    }

    /** The key that a tap on the video reports. */
    fun setClickableAreaKey(key: String) {
        clickableAreaKey = key
    }
}
