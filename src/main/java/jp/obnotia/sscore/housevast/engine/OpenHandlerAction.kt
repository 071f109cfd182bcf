package jp.obnotia.sscore.housevast.engine

/**
 * [HouseVASTEngine.decideFactNotificationsLocked] 用: `open` handler を呼び出す引数なし action。
 *
 * @property handlers 呼び出し先の handlers
 */
internal class OpenHandlerAction(
    private val handlers: HouseVASTShowHandlers,
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // Defers the open notification; nothing is called until invoke().
        handlers.open()
    }

}
