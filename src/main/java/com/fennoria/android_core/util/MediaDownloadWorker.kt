package com.fennoria.android_core.util

import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class MediaDownloadWorker(
    private val context: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    @Suppress("PrivatePropertyName")
    private val path: String by lazy { workerParams.inputData.getString(DOWNLOAD_WORKER_INPUT_REQUESTED_PATH) ?: "" }

    @Suppress("PrivatePropertyName")
    private val url: String by lazy { workerParams.inputData.getString(DOWNLOAD_WORKER_INPUT_URL) ?: "" }

    @Suppress("PrivatePropertyName")
    private val size: Long by lazy { workerParams.inputData.getLong(DOWNLOAD_WORKER_INPUT_SIZE, 0) }

    @Suppress("PrivatePropertyName")
    private val name: String by lazy { workerParams.inputData.getString(DOWNLOAD_WORKER_INPUT_NAME) ?: "" }

    private val logger = Logger("")

    @Suppress("PrivatePropertyName")
    private val timeoutMillis: Long = FennoRia.builderConfig.getMediaDownloadTimeout()

    var shouldCancelNotification = false
    private var progressPercent: Int = -1

    private val data: ByteArray by lazy { ByteArray(0) }

    /**
     * Always returns success, even when the download reports an error or is cancelled, so
     * WorkManager never retries this work.
     */
    override suspend fun doWork(): Result {
        try {
            try {
                logger.langDebug { "run:$path" }
                val errorMessage: String? = withContext(Dispatchers.IO) {
                    downloadMedia()
                }
                if (DebugConfig.isEnabled()) {
                    MyLog.dd(logger.prefix + MyLog.elapsedTimeText() + " : done")
                }
                // A null message means the download succeeded. Only an error message is shown, and
                // on the main thread.
                if (errorMessage != null) {
                    withContext(Dispatchers.Main) {
                        showResult(errorMessage)
                    }
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation is logged and swallowed rather than rethrown, so the
                // success result below still applies.
                logger.warn("cancel detected", e)
            }
        } finally {
            // Runs on every exit path, including exceptions other than cancellation, which still
            // propagate after it.
            if (shouldCancelNotification) cancelNotification()
        }
        return Result.success()
    }

    private fun cancelNotification() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // notification id used by this worker
        notificationManager.cancel(11)
    }
}
