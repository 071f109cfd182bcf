/*
 * Runs MediaDownloadWorker through the host, with its input data given as string extras, once for
 * a file the server serves and once for a missing one. Both runs must report success. The checks
 * then tell them apart by the written file, the toast and the notification with id 11.
 */
package com.fennoria.android_core.util

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import com.fennoria.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MediaDownloadWorkerTest {
    private val host = Host()
    /**
     * A getter, so each use reads the shadow of the current notification manager.
     */
    private val notifications get() = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Builds an intent whose -n names the worker class and whose --es entries each add one string
     * input; host.work runs it and returns the worker's result.
     */
    private fun download(url: String, file: File): ListenableWorker.Result = host.work(
        host.intentOf(
            listOf(
                "-n", MediaDownloadWorker::class.java.name,
                "--es", MediaDownloadWorker.DOWNLOAD_WORKER_INPUT_REQUESTED_PATH, file.path,
                "--es", MediaDownloadWorker.DOWNLOAD_WORKER_INPUT_URL, url,
                "--es", MediaDownloadWorker.DOWNLOAD_WORKER_INPUT_NAME, file.name,
            ),
        ),
    )

    @Test
    fun aDownloadWritesTheFileAndAFailureShowsItsMessageAndLeavesNoFile() {
        val url = host.server.mediaUrl("w.png")
        val saved = File(host.app.filesDir, "saved/w.png")
        assertEquals(ListenableWorker.Result.success(), download(url, saved))
        assertArrayEquals(URL(url).readBytes(), saved.readBytes())
        assertNull(ShadowToast.getLatestToast())
        assertNull(notifications.getNotification(11))

        val missing = File(host.app.filesDir, "saved/none.png")
        // A 404 still yields success: the failure shows as a toast naming the file and the HTTP
        // status, and no partial file is left behind.
        assertEquals(ListenableWorker.Result.success(), download(host.server.baseUrl() + "/none.png", missing))
        assertEquals("Could not save none.png: HTTP 404", ShadowToast.getTextOfLatestToast())
        assertFalse(missing.exists())
        assertNull(notifications.getNotification(11))
    }
}
