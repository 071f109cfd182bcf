package jp.obnotia.sscore.housevast.tracking

/** Playback phases in the order they are reached. */
internal enum class HouseVASTPlaybackPhase { NOT_STARTED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED }
