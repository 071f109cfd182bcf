package jp.obnotia.sscore.housevast.engine

/** Hears that a player activity attached to its session. */
fun interface HouseVASTAttachListener {
    fun invoke()
}
