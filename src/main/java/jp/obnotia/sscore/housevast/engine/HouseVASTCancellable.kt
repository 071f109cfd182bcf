package jp.obnotia.sscore.housevast.engine

/** Cancels work still in progress, such as a load. */
fun interface HouseVASTCancellable {
    fun cancel()
}
