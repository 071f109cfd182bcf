package jp.obnotia.sscore.housevast.engine

import jp.obnotia.sscore.housevast.player.HouseVASTSessionKey

/**
 * [HouseVASTEngine.armAttachWatchdog] 用: attach の watchdog が発火したときに、[key] を [engine] へ通知する action。
 *
 * @property engine watchdog の発火を受け取るエンジン
 * @property key watchdog を仕掛けたセッションのキー
 */
internal class ArmAttachWatchdogAction(
    private val engine: HouseVASTEngine,
    private val key: HouseVASTSessionKey,
) : kotlin.Function0<Unit> {
    /**
     * Passes the session key so the engine can tell which session's attach timed out.
     */
    override fun invoke() {
        engine.onAttachTimeout(key)
    }

}
