package com.fennoria.shared_api

import android.content.Context
import android.content.Intent

/** Makes the intents of the app's screens. */
class ActivityProvider {
    fun createMainActivityIntent(context: Context): Intent =
        Intent().setClassName(context, "com.tortafen.cmp.CmpActivity")
}
