/*
 * Downloads one media file in the background under WorkManager, taking the destination path, URL,
 * expected size and display name from the worker's input data. doWork moves the transfer onto the
 * IO dispatcher, where downloadMedia streams the HTTP body into the file and passes percentages to
 * showProgress, which posts a low-importance ongoing notification. A failure comes back as a
 * message string and is shown as a toast on the main dispatcher, while success shows nothing.
 * downloadMedia sets shouldCancelNotification before posting anything, so the finally block in
 * doWork clears the notification on every exit after that point.
 */
package com.fennoria.android_core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fennoria.R
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.fennoria.BuildInfo
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

class MediaDownloadWorker(
    private val context: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    @Suppress("PrivatePropertyName")
    private val path: String by lazy { workerParams.inputData.getString(DOWNLOAD_WORKER_INPUT_REQUESTED_PATH) ?: "" }

    @Suppress("PrivatePropertyName")
    private val url: String by lazy { workerParams.inputData.getString(DOWNLOAD_WORKER_INPUT_URL) ?: "" }

    /**
     * When this is zero, downloadMedia falls back to the server's Content-Length to compute
     * progress.
     */
    @Suppress("PrivatePropertyName")
    private val size: Long by lazy { workerParams.inputData.getLong(DOWNLOAD_WORKER_INPUT_SIZE, 0) }

    @Suppress("PrivatePropertyName")
    private val name: String by lazy { workerParams.inputData.getString(DOWNLOAD_WORKER_INPUT_NAME) ?: "" }

    private val logger = MyLogger("")

    @Suppress("PrivatePropertyName")
    private val timeoutMillis: Long = FennoRia.builderConfig.getMediaDownloadTimeout()

    /**
     * Only becomes true once downloadMedia starts, so doWork does not cancel a notification this
     * run never posted.
     */
    var shouldCancelNotification = false
    /**
     * Last percent posted; it starts at -1 so the first showProgress(0) is never skipped.
     */
    private var progressPercent: Int = -1

    private val data: ByteArray by lazy { ByteArray(0) }

    override suspend fun doWork(): Result {
        try {
            try {
                logger.langDebug { "run:$path" }
                // The network and file work blocks, so it runs on Dispatchers.IO and yields null
                // on success or a user-facing message.
                val errorMessage: String? = withContext(Dispatchers.IO) {
                    downloadMedia()
                }
                if (BuildInfo.isDebug()) {
                    MyLog.dd(logger.prefix + MyLog.elapsedTimeText() + " : done")
                }
                if (errorMessage != null) {
                    // Toast needs the main thread, hence the switch to Dispatchers.Main.
                    withContext(Dispatchers.Main) {
                        showResult(errorMessage)
                    }
                }
            } catch (e: CancellationException) {
                // A cancelled run is only logged here, and the finally block below still clears
                // the notification.
                logger.warn("cancel detected", e)
            }
        } finally {
            if (shouldCancelNotification) cancelNotification()
        }
        return Result.success()
    }

    /**
     * Downloads [url] to [path], a notification (id 11) showing its progress meanwhile; null when
     * done, else the message to show. A failed download leaves no file.
     */
    private fun downloadMedia(): String? {
        val file = File(path)
        shouldCancelNotification = true
        // Posts the notification at 0% before connecting, so the download shows up at once.
        showProgress(0)
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // The same limit applies to connecting and to each read; a stall past it raises
            // SocketTimeoutException, an IOException handled below.
            connection.connectTimeout = timeoutMillis.toInt()
            connection.readTimeout = timeoutMillis.toInt()
            try {
                val code = connection.responseCode
                // Any status other than 200, such as 404 or 206, returns a message before the
                // output file is opened.
                if (code != HttpURLConnection.HTTP_OK) {
                    logger.ww("download failed: HTTP $code $url")
                    return context.getString(R.string.media_download_failed, name, "HTTP $code")
                }
                // The size asked for, else the one the server tells
                val total = if (size > 0) size else connection.contentLengthLong
                file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // Integer percent of bytes written, e.g. 1500 of 2048 gives 150000 /
                            // 2048 = 73; when total is -1 (length unknown) nothing past 0% is
                            // posted, and showProgress drops repeats, so only whole-percent
                            // changes notify.
                            if (total > 0) showProgress((done * 100 / total).toInt())
                        }
                    }
                }
                logger.langDebug { "saved: $path" }
                return null
            } finally {
                // Runs on both return paths, including the non-200 one.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Timeouts and write errors are IOExceptions too; the message falls back to the
            // exception's class name when it has none.
            logger.warn("download failed: $url", e)
            file.delete()
            return context.getString(R.string.media_download_failed, name, e.message ?: e.javaClass.simpleName)
        }
    }

    /** Shows the download's notification at that percent, when it moved. */
    private fun showProgress(percent: Int) {
        if (percent == progressPercent) return
        progressPercent = percent
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists adds no second channel, so every update may
        // call this.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.media_download_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(name)
            .setProgress(100, percent, false)
            .setOngoing(true)
            .build()
        // The fixed id 11 makes each post replace the previous progress notification, and
        // cancelNotification removes it by the same id.
        notificationManager.notify(11, notification)
    }

    /** Shows the download's message to the user. */
    private fun showResult(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private fun cancelNotification() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // notification id used by this worker
        notificationManager.cancel(11)
    }

    /**
     * Input keys shared with whoever enqueues the worker; a mismatched key leaves the lazy fields
     * on their defaults.
     */
    companion object {
        const val DOWNLOAD_WORKER_INPUT_REQUESTED_PATH = "requested_path"
        const val DOWNLOAD_WORKER_INPUT_URL = "url"
        const val DOWNLOAD_WORKER_INPUT_SIZE = "size"
        const val DOWNLOAD_WORKER_INPUT_NAME = "name"
        private const val CHANNEL_ID = "media_download"
    }
}
