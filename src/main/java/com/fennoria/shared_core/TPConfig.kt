package com.fennoria.shared_core

import jp.quasatro.util.ConfigValue

/** The timeline's settings. */
object TPConfig {
    /** A timeline shows its fast scroller. */
    val enableFastScroll = ConfigValue(true, "EnableFastScroll")

    /** How far (dp) a list is pulled down to refresh it. */
    val swipeRefreshTriggerDistanceDip = ConfigValue(80, "SwipeRefreshTriggerDistanceDip")

    /** A pane shown again after this many seconds since its last load reloads (0: never). */
    val tabAutoReloadIntervalSec = ConfigValue(300, "TabAutoReloadIntervalSec")
}
