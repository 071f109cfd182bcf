package jp.obnotia.sscore.housevast.engine

/**
 * [HouseVASTEngine.decideFactNotificationsLocked] 用: `complete` handler を呼び出す引数なし action。
 *
 * @property handlers 呼び出し先の handlers
 */
internal class CompleteHandlerAction(
    private val handlers: HouseVASTShowHandlers,
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // Defers the complete notification until invoke(); construction has no side effects.
        handlers.complete()
    }

}
