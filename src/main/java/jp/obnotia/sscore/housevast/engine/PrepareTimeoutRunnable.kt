package jp.obnotia.sscore.housevast.engine

/**
 * [HouseVASTEngine.awaitPreparedMeasurement] 用: 準備タイムアウト時に [callback] を
 * `(null, "prepareMeasurement timed out.")` で完了するタイマーの action。
 *
 * @property callback タイムアウト時に呼び出される完了コールバック
 */
internal class PrepareTimeoutRunnable(
    private val callback: (jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?, String?) -> Unit,
) : java.lang.Runnable {
    override fun run() {
        // Reports the timeout as a failure: a null measurement plus a reason to log.
        callback(null, "prepareMeasurement timed out.")
    }

}
