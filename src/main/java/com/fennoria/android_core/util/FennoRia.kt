package com.fennoria.android_core.util

/** The app's settings that its build sets. */
object FennoRia {
    @JvmField
    val builderConfig = BuilderConfig()
}

class BuilderConfig {
    /** How long a media download waits to connect, and then for each read, in ms. */
    fun getMediaDownloadTimeout(): Long = 60_000L
}
