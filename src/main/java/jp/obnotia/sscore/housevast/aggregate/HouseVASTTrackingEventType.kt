package jp.obnotia.sscore.housevast.aggregate

/**
 * The tracking events of an ad. [vastName] is the Tracking element's event attribute; the
 * kinds with their own elements (Impression, ClickTracking, IconClickTracking, Error) have none.
 */
enum class HouseVASTTrackingEventType(val vastName: String?) {
    IMPRESSION(null), CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"), THIRD_QUARTILE("thirdQuartile"), COMPLETE("complete"), MUTE("mute"),
    UNMUTE("unmute"), PAUSE("pause"), RESUME("resume"), CLICK(null), ICON_CLICK(null),
    PROGRESS("progress"), ERROR(null),
}
