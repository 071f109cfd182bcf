package jp.obnotia.sscore.housevast.engine

import java.lang.ref.WeakReference

/**
 * [HouseVASTEngine.load] 用: load の job が例外で終了したとき、その例外を
 * [HouseVASTEngine.LoadOutcome.Failure] として [HouseVASTEngine.finishLoad] に渡すハンドラ。
 *
 * @property engineRef エンジンへの弱参照
 * @property loadId このハンドラが属する load の ID
 */
internal class LoadJobFailureHandler(
    private val engineRef: WeakReference<HouseVASTEngine>,
    private val loadId: Long,
) : kotlin.Function1<kotlin.Throwable, Unit> {
    override fun invoke(e: kotlin.Throwable) {
        // If the engine was already collected the failure is dropped; the weak reference keeps the
        // job from holding it.
        engineRef.get()?.finishLoad(
            loadId,
            HouseVASTEngine.LoadOutcome.Failure(HouseVASTEngine.uncaughtLoadError(e)),
        )
    }

}
