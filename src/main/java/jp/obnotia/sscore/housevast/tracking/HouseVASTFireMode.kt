package jp.obnotia.sscore.housevast.tracking

/** SINGLE events are sent once per ad; CUMULATIVE ones each time they happen. */
internal enum class HouseVASTFireMode { CUMULATIVE, SINGLE }
