package jp.quasatro.util

import android.util.Log

/** The app's logger: writes to Android's log under the app's tag, each message after [prefix]. */
class MyLogger(val prefix: String = "") {
    fun dd(message: String) {
        Log.d(TAG, prefix + message)
    }

    /** A debug line after a mark, e.g. "■". */
    fun dd(mark: String, message: String) = dd("$mark $message")

    fun d(message: String) = dd(message)

    /** A debug line whose "{elapsed}" reads the ms since [startMillis]. */
    fun ddWithElapsedTime(message: String, startMillis: Long) = dd(message.withElapsed(startMillis))

    fun wwWithElapsedTime(message: String, startMillis: Long) = ww(message.withElapsed(startMillis))

    private fun String.withElapsed(startMillis: Long) = replace("{elapsed}", (System.currentTimeMillis() - startMillis).toString())

    /** A debug line made only when it is written. */
    fun dd(message: () -> String) {
        Log.d(TAG, prefix + message())
    }

    fun ii(message: String) {
        Log.i(TAG, prefix + message)
    }

    fun ww(message: String) {
        Log.w(TAG, prefix + message)
    }

    fun ee(message: String) {
        Log.e(TAG, prefix + message)
    }

    fun ee(e: Throwable) {
        Log.e(TAG, prefix + e.message, e)
    }

    fun e(e: Throwable) = ee(e)

    fun w(e: Throwable) {
        Log.w(TAG, prefix + e.message, e)
    }

    /** A debug line, its text made by [message]. */
    fun langDebug(message: () -> String) {
        Log.d(TAG, prefix + message())
    }

    fun warn(message: String, e: Throwable) {
        Log.w(TAG, prefix + message, e)
    }

    companion object {
        const val TAG = "FennoRia"
    }
}
