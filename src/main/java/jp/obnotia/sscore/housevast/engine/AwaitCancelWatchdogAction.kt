package jp.obnotia.sscore.housevast.engine

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * [HouseVASTEngine.awaitPreparedMeasurement] 用: コルーチンのキャンセルを受け、二重resumeガード ([flag]) を立てたうえで、
 * watchdog が残っていれば [watchdogRef] から取り出して cancel する action。
 *
 * @property flag 二重resumeガード
 * @property watchdogRef 待機中の watchdog への参照
 */
internal class AwaitCancelWatchdogAction(
    private val flag: AtomicBoolean,
    private val watchdogRef: AtomicReference<HouseVASTWatchdog?>,
) : kotlin.Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        // Set before cancelling, so a later settle call fails its CAS and never resumes.
        flag.set(true)
        // getAndSet(null) hands the watchdog to one caller only.
        watchdogRef.getAndSet(null)?.cancel()
    }

}
