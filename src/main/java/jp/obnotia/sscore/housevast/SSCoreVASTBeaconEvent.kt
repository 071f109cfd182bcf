package jp.obnotia.sscore.housevast

/** The VAST tracking events whose beacons a host may ask about, each named as its tracking event. */
enum class SSCoreVASTBeaconEvent {
    IMPRESSION, CREATIVE_VIEW, START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE,
    MUTE, UNMUTE, PAUSE, RESUME, CLICK, ICON_CLICK, PROGRESS, ERROR,
}
