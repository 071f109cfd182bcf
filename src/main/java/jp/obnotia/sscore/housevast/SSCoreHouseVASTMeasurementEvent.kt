package jp.obnotia.sscore.housevast

/** The video events a measurement session is sent. */
enum class SSCoreHouseVASTMeasurementEvent {
    FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE, PAUSE, RESUME, SKIPPED, VOLUME_ON, VOLUME_OFF,
    BUFFER_START, BUFFER_FINISH, CLICK_THROUGH, ICON_CLICK_THROUGH,
}
