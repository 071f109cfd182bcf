package com.fennoria.shared_core

import jp.quasatro.util.ConfigValue

/** The timeline's settings. */
object TPConfig {
    /** A timeline shows its fast scroller. */
    val enableFastScroll = ConfigValue(true, "EnableFastScroll")
}
