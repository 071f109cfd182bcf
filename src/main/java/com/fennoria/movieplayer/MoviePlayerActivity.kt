/*
 * Plays the video at the URL extra full-screen on a SurfaceView through ExoPlayer, with a Property
 * button at the bottom end. Player and analytics listeners fill three pieces of state as playback
 * goes on: the video track formats, each finished load keyed by its task id, and the duration once
 * it is known. The button hands the values these hold at the moment of the tap to
 * ShowMoviePropertyPresenter. The player is built in onCreate and released in onDestroy.
 */
package com.fennoria.movieplayer

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.fennoria.R
import jp.quasatro.util.MyLogger

/** The movie player: plays the video of extra URL; its Property button shows the video's tracks, duration and loads. */
@OptIn(UnstableApi::class)
class MoviePlayerActivity : AppCompatActivity() {
    /** A load of the media, with the URI it read. */
    class MediaLoadDataWithUri(val uri: Uri, val mediaLoadData: MediaLoadData)

    private val logger = MyLogger("[MoviePlayer] ")
    private lateinit var player: ExoPlayer
    /**
     * Read lazily from the intent extra. If the extra is missing it is null, and the player is
     * then given an empty URI.
     */
    private val url by lazy { intent.getStringExtra("URL") }
    private val availableFormats = mutableListOf<Format>()
    /**
     * Gains one entry per completed load and is not cleared in this class, so it holds every load
     * of the activity's life.
     */
    private val currentPlayingMediaLoadDataMap = mutableMapOf<Long, MediaLoadDataWithUri>()
    private var mediaDurationMsec: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surface = SurfaceView(this)
        setContentView(FrameLayout(this).apply {
            addView(surface)
            addView(Button(context).apply {
                setText(R.string.movie_player_property)
                setOnClickListener {
                    ShowMoviePropertyPresenter(this@MoviePlayerActivity)
                        .showMovieProperty(availableFormats, currentPlayingMediaLoadDataMap, Uri.parse(url), url, mediaDurationMsec)
                }
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        })
        player = ExoPlayer.Builder(this).build()
        player.setVideoSurfaceView(surface)
        player.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {
                // The duration is C.TIME_UNSET until the timeline knows it; that value is ignored,
                // so the last known duration stays.
                player.duration.takeIf { it != C.TIME_UNSET }?.let { mediaDurationMsec = it }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Cleared first so the list holds only the current tracks. Each video group adds
                // every one of its formats; for example, a group of three renditions adds three.
                availableFormats.clear()
                tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.forEach { g -> (0 until g.length).forEach { availableFormats += g.getTrackFormat(it) } }
            }
        })
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
                currentPlayingMediaLoadDataMap[loadEventInfo.loadTaskId] = MediaLoadDataWithUri(loadEventInfo.uri, mediaLoadData)
            }
        })
        logger.dd("play [$url]")
        // The item is set before prepare so that prepare loads it; playWhenReady then starts
        // playback once enough is buffered.
        player.setMediaItem(MediaItem.fromUri(url.orEmpty()))
        player.prepare()
        player.playWhenReady = true
    }

    override fun onDestroy() {
        // Frees the player's resources before the activity goes away; player is assigned in
        // onCreate, which runs before this.
        player.release()
        super.onDestroy()
    }
}
