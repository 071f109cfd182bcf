package jp.obnotia.sscore.housevast.engine

import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementProviding
import jp.obnotia.sscore.vast.model.VerificationExtension

/**
 * [HouseVASTEngine.awaitPreparedMeasurement] 用: [HouseVASTEngine.callPrepareMeasurement] を呼び出す action。
 *
 * @property engine [HouseVASTEngine.callPrepareMeasurement] のレシーバ
 * @property timeoutMillis [HouseVASTEngine.callPrepareMeasurement] に渡す値
 * @property providing OM Provider
 * @property verifications 検証スクリプト
 * @property callback 完了コールバック
 */
internal class PrepareMeasurementRunnable(
    private val engine: HouseVASTEngine,
    private val timeoutMillis: Long,
    private val providing: SSCoreHouseVASTMeasurementProviding,
    private val verifications: List<VerificationExtension>,
    private val callback: (jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?, String?) -> Unit,
) : java.lang.Runnable {
    override fun run() {
        // The arguments are fixed at construction, so each run() repeats the same call with the
        // same callback and inputs.
        engine.callPrepareMeasurement(
            timeoutMillis,
            providing,
            verifications,
            callback,
        )
    }

}
