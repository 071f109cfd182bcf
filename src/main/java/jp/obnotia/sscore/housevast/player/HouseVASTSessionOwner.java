/*
 * Lets a session ask its owner whether its key is still the current one.
 */
package jp.obnotia.sscore.housevast.player;

public interface HouseVASTSessionOwner {
    boolean isCurrentSession(HouseVASTSessionKey key);
}
