/*
 * Contract for launching the player for a prepared session from a given Activity.
 */
package jp.obnotia.sscore.housevast.engine;

import android.app.Activity;

import jp.obnotia.sscore.housevast.player.HouseVASTSession;

/**
 * 指定した Activity からセッションのプレイヤーを起動する契約。
 */
public interface HouseVASTPlayerLauncher {
  void launch(
    Activity activity,
    HouseVASTSession session
  );
}
