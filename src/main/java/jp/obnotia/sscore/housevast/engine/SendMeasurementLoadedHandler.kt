package jp.obnotia.sscore.housevast.engine

import java.lang.ref.WeakReference

import jp.obnotia.sscore.logger.SSCoreLogger

/**
 * [HouseVASTEngine.sendMeasurementLoaded] 用: OM の loaded / impression 送信がエラーで終わったとき、
 * 警告を記録し、[loaded] をエンジンに通知するハンドラ。
 *
 * @property engineRef エンジンへの弱参照
 * @property loaded 送信対象の Loaded
 */
internal class SendMeasurementLoadedHandler(
    private val engineRef: WeakReference<HouseVASTEngine>,
    private val loaded: HouseVASTEngine.Loaded,
) : kotlin.Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        // Null means the send finished normally, so nothing is logged or posted.
        e ?.let {
            SSCoreLogger.DEFAULT.warn(
                "HouseVASTEngine: OM loaded / impression failed. (${it::class.java.simpleName})",
            )
            // Skipped if the engine has already been collected.
            engineRef.get()?.postVerificationNotExecuted(loaded)
        }
    }

}
