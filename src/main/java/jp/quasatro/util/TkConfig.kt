package jp.quasatro.util

/** The app's developer settings. */
object TkConfig {
    /** Logs the services' responses whole. */
    var debugMode = false
}
