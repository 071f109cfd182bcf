package jp.obnotia.sscore.housevast.engine

/**
 * VAST の読み込みを開始し、キャンセル可能なハンドルを返す契約。
 */
interface HouseVASTLoadLauncher {
    /**
     * The returned handle lets the caller cancel a load that is still in progress; a failure the
     * block throws goes to onError.
     */
    fun launch(onError: (Throwable) -> Unit, block: suspend () -> Unit): HouseVASTCancellable
}
