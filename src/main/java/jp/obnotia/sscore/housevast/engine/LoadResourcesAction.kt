/*
 * Starts measurement preparation as a child `async` of the given scope, then fetches the plan's
 * resources on the current coroutine, so both run at once and the outcome of the fetch decides
 * whether the preparation is dropped or awaited.
 */
package jp.obnotia.sscore.housevast.engine

import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.housevast.selection.HouseVASTRenderPlan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * [HouseVASTEngine.loadResourcesPreparingMeasurement] 用: 計測の準備と並行してリソースを取得する action。
 * 取得に失敗した場合は準備を cancel し、成功した場合は準備の完了を待って
 * [HouseVASTEngine.FetchedResources] を返す。
 *
 * @property engine 処理を行うエンジン
 * @property plan 取得対象の描画プラン
 * @property loadId この load の ID
 */
internal class LoadResourcesAction(
    private val engine: HouseVASTEngine,
    private val plan: HouseVASTRenderPlan,
    private val loadId: Long,
) : suspend CoroutineScope.() -> HouseVASTResult<HouseVASTEngine.FetchedResources> {
    override suspend fun invoke(scope: CoroutineScope): HouseVASTResult<HouseVASTEngine.FetchedResources> {
        // 計測の準備をリソース取得と並行して開始する
        val preparing = scope.async {
            engine.prepareMeasurementIfNeeded(loadId, plan.verifications)
        }

        return when (val resources = engine.pipeline.loadResources(engine.appContext, plan)) {
            is HouseVASTResult.Failure -> {
                // On a failed fetch the preparation's result is never used, so it is cancelled
                // instead of being left to run.
                preparing.cancel()
                HouseVASTResult.Failure(resources.error)
            }

            is HouseVASTResult.Success -> {
                // Suspends until preparation ends, so a successful load takes as long as the
                // slower of fetching and preparing.
                val measurement = preparing.await()
                HouseVASTResult.Success(
                    HouseVASTEngine.FetchedResources(resources.value, measurement),
                )
            }
        }
    }

}
