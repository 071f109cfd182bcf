package jp.obnotia.sscore.housevast.player

/** A screen shown over the player. */
enum class HouseVASTModalKind { OPT_OUT, AD_REPORT, CLICK_THROUGH }
