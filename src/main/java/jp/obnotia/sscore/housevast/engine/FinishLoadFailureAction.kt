package jp.obnotia.sscore.housevast.engine

import jp.obnotia.sscore.housevast.HouseVASTError

/**
 * [HouseVASTEngine.finishLoad] 用: ロード失敗時に [callback] を [failure] のエラーで呼び出す action。
 *
 * @property callback ロード結果を受け取るコールバック
 * @property failure コールバックに渡すエラーを持つ失敗結果
 */
internal class FinishLoadFailureAction(
    private val callback: (HouseVASTError?) -> Unit,
    private val failure: HouseVASTEngine.LoadOutcome.Failure,
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // A non-null error signals failure; a null argument is reserved for success.
        callback(failure.error)
    }

}
