package jp.obnotia.sscore.housevast.selection

import jp.obnotia.sscore.housevast.HouseVASTDurationOffset

/** The progress tracking URLs due at one offset. */
data class HouseVASTProgressTracking(
    val offset: HouseVASTDurationOffset,
    val urls: List<String>,
)
