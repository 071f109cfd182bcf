package jp.obnotia.sscore.housevast.engine

import jp.obnotia.sscore.housevast.HouseVASTError

/**
 * [HouseVASTEngine.decideNotificationsLocked] 用: `failure` handler を [error] で呼び出す action。
 *
 * @property handlers 呼び出し先の handlers
 * @property error handlers に渡すエラー
 */
internal class FailureHandlerAction(
    private val handlers: HouseVASTShowHandlers,
    private val error: HouseVASTError,
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // The error is captured at construction, so later changes cannot alter what is reported.
        handlers.failure(error)
    }

}
