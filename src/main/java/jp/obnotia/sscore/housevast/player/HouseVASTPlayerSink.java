/*
 * Receives player events through a single callback.
 */
package jp.obnotia.sscore.housevast.player;

public interface HouseVASTPlayerSink {
    /** プレイヤーイベントを受け取ります。 */
    void onEvent(HouseVASTPlayerEvent event);
}
