package com.fennoria.core

/** The app's memory caches beside the panes' own: it keeps none yet, so there is nothing to clear. */
object AppCache {
    fun clearAllCache() {}
}
