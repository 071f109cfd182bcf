package com.fennoria.shared_api

import android.content.Context
import android.content.Intent
import com.tortafen.cmp.CmpActivity

/** Makes the intents of the app's screens. */
class ActivityProvider {
    fun createMainActivityIntent(context: Context): Intent = Intent(context, CmpActivity::class.java)
}
