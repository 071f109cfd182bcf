package jp.obnotia.sscore.housevast.player

import android.app.Activity
import android.view.WindowManager

/** Keeps the screen on while the player is in front. */
internal object HouseVASTScreenKeep {
    fun start(activity: Activity) = activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    fun stop(activity: Activity) = activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
