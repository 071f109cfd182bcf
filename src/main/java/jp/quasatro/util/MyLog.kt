package jp.quasatro.util

import android.os.Process
import android.os.SystemClock
import android.util.Log

/** The app's static debug log, under the app's tag. */
object MyLog {
    @JvmStatic
    fun dd(message: String) {
        Log.d(MyLogger.TAG, message)
    }

    @JvmStatic
    fun ww(message: String) {
        Log.w(MyLogger.TAG, message)
    }

    /** The name of the method that called the one calling this. */
    @JvmStatic
    fun getCallerMethodName(): String = Throwable().stackTrace.getOrNull(2)?.methodName ?: "?"

    /** The time since the process started, as "[1,234ms]". */
    @JvmStatic
    fun elapsedTimeText(): String = "[%,dms]".format(SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
}

/** Times of a task's parts. */
object SplitTimeLogger {
    /** [nanos] in whole milliseconds. */
    fun nano2ms(nanos: Long) = nanos / 1_000_000
}
