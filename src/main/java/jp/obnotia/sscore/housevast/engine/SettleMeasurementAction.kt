package jp.obnotia.sscore.housevast.engine

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import jp.obnotia.sscore.logger.SSCoreLogger

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * [HouseVASTEngine.awaitPreparedMeasurement] 用: 準備結果で待機中のコルーチンを再開する action。
 * 先着の呼び出しだけが CAS に勝ち、watchdog を cancel して [continuation] を再開する。
 *
 * @property flag 二重resumeガード
 * @property watchdogRef 勝者が cancel する watchdog への参照
 * @property continuation 再開する continuation
 */
internal class SettleMeasurementAction(
    private val flag: AtomicBoolean,
    private val watchdogRef: AtomicReference<HouseVASTWatchdog?>,
    private val continuation: CancellableContinuation<jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?>,
) : kotlin.Function2<jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?, String?, Unit> {
    override fun invoke(measurement: jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?, s: String?) {
        // Only the first caller passes; a result, the timeout or a prior cancel each set the flag.
        if (!flag.compareAndSet(false, true)) return

        watchdogRef.getAndSet(null)?.cancel()

        // A message means no measurement, so playback continues without OM.
        if (s != null) {
            SSCoreLogger.DEFAULT.warn(
                "HouseVASTEngine: $s The house VAST plays without OM.",
            )
        }

        // The coroutine may already be cancelled; resuming it then is skipped.
        if (continuation.isActive) continuation.resume(measurement)
    }

}
