/*
 * Receives player commands through a single callback.
 */
package jp.obnotia.sscore.housevast.player;

public interface HouseVASTCommandSink {
    /**
     * コマンドを受け取ります。
     */
    void onCommand(HouseVASTPlayerCommand command);
}
