package jp.obnotia.sscore.housevast.engine

/**
 * [HouseVASTEngine.decideNotificationsLocked] 用: `close` handler を [closedByUser] で呼び出す action。
 *
 * @property handlers 呼び出し先の handlers
 * @property closedByUser handlers に渡す close のフラグ
 */
internal class CloseHandlerAction(
    private val handlers: HouseVASTShowHandlers,
    private val closedByUser: Boolean,
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // The close reason is captured at construction, so later changes cannot alter it.
        handlers.close(closedByUser)
    }

}
