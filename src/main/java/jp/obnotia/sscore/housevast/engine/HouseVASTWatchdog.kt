package jp.obnotia.sscore.housevast.engine

/** A scheduled watchdog action; cancelling it before it runs keeps it from running. */
fun interface HouseVASTWatchdog {
    fun cancel()
}
