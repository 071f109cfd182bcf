package jp.obnotia.sscore

import android.Manifest
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import jp.obnotia.sscore.cache.SSCoreCache
import jp.obnotia.sscore.cache.SSCoreFileCache
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import standin.AdStandInServer
import java.util.concurrent.atomic.AtomicReference

/** The SDK tests' part of the host: the ad servers' stand-in, the install-time permissions, waiting for answers. */
object SdkTestHost {
    val server: AdStandInServer by lazy { AdStandInServer.start().also { it.pointSdk() } }

    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh start: permissions granted, no region cached, the stand-in in Japan, a video decoder. */
    fun reset() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        SSCoreCache.IN_MEMORY.removeAllCaches()
        // The app's file cache is made anew in this test's app directory
        SSCoreFileCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server.setRegion("JP", "13")
        installVideoDecoder()
    }

    /**
     * The device's video decoder, as Robolectric stands in for it: an H.264 decoder up to full HD in
     * the codec list, and a media player that plays every video for 15 seconds.
     */
    fun installVideoDecoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
                })).build()
        ).build())
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(15_000, 0) }
    }

    /** Starts the call and runs the main looper until the call's answer comes (10 s at most). */
    fun <T> await(call: (done: (T) -> Unit) -> Unit): T {
        val answer = AtomicReference<Any?>(this)
        call { answer.set(it) }
        val end = System.currentTimeMillis() + 10_000
        while (answer.get() === this && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(answer.get() !== this) { "no answer" }
        @Suppress("UNCHECKED_CAST")
        return answer.get() as T
    }
}
