package jp.obnotia.sscore.housevast.engine

import java.lang.ref.WeakReference

/**
 * [HouseVASTEngine.load] 用: load の job 本体。[HouseVASTEngine.runLoad] を実行し、結果が null でなければ
 * [HouseVASTEngine.finishLoad] に渡す。
 *
 * @property engineRef エンジンへの弱参照
 * @property loadId この load の ID
 * @property config `runLoad` に渡す設定
 */
internal class LoadJobAction(
    private val engineRef: WeakReference<HouseVASTEngine>,
    private val loadId: Long,
    private val config: HouseVASTEngine.PreparedConfig,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // If the engine was already collected, the load is skipped entirely.
        val engine = engineRef.get() ?: return
        // A null outcome is not reported here; the engine is re-read because it may be gone after
        // suspending.
        engine.runLoad(loadId, config)?.let { outcome ->
            engineRef.get()?.finishLoad(loadId, outcome)
        }
    }

}
