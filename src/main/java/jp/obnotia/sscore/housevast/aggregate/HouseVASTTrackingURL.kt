package jp.obnotia.sscore.housevast.aggregate

/**
 * トラッキングのイベント種別、URL、任意のオフセット。
 */
data class HouseVASTTrackingURL(
    val event: HouseVASTTrackingEventType,
    val url: String,
    val offset: String?
)
