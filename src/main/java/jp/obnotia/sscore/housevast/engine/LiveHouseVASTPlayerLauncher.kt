package jp.obnotia.sscore.housevast.engine

import android.app.Activity
import jp.obnotia.sscore.housevast.player.HouseVASTSession
import jp.obnotia.sscore.housevast.player.SSCoreHouseVASTPlayerActivity

/** Starts the player activity for the session, from the host's activity. */
internal object LiveHouseVASTPlayerLauncher : HouseVASTPlayerLauncher {
    override fun launch(activity: Activity, session: HouseVASTSession) {
        activity.startActivity(SSCoreHouseVASTPlayerActivity.newIntent(activity, session.key))
    }
}
