package jp.obnotia.sscore.housevast.engine

import jp.obnotia.sscore.housevast.HouseVASTError

/**
 * [HouseVASTEngine.finishLoad] 用: ロード成功時に [callback] を null で呼び出す action。
 *
 * @property callback ロード結果を受け取るコールバック
 */
internal class FinishLoadNullAction(
    private val callback: (HouseVASTError?) -> Unit,
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // For this callback, a null error means the load succeeded.
        callback(null)
    }

}
