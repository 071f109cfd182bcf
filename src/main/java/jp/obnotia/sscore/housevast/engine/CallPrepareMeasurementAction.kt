package jp.obnotia.sscore.housevast.engine

/**
 * [HouseVASTEngine.callPrepareMeasurement] 用: `prepareMeasurement` の結果を [callback] に渡す action。
 * 結果が null の場合は失敗理由を添える。
 *
 * @property callback 結果と失敗理由を受け取るコールバック
 */
internal class CallPrepareMeasurementAction(
    private val callback: (jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?, String?) -> Unit,
) : kotlin.Function1<jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?, Unit> {
    override fun invoke(measurement: jp.obnotia.sscore.housevast.SSCoreHouseVASTPreparedMeasurement?) {
        // A null result always carries a reason, and a non-null result never does.
        callback(
            measurement,
            if (measurement == null) "prepareMeasurement failed." else null,
        )
    }

}
