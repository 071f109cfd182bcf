package jp.obnotia.sscore

import android.Manifest
import android.os.Looper
import jp.obnotia.sscore.cache.SSCoreCache
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AdStandInServer
import java.util.concurrent.atomic.AtomicReference

/** The SDK tests' part of the host: the ad servers' stand-in, the install-time permissions, waiting for answers. */
object SdkTestHost {
    val server: AdStandInServer by lazy { AdStandInServer.start().also { it.pointSdk() } }

    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh start: permissions granted, no region cached, the stand-in in Japan. */
    fun reset() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        SSCoreCache.IN_MEMORY.removeAllCaches()
        server.setRegion("JP", "13")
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
