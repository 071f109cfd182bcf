/*
 * Contract for asking whether a video pixel size can be decoded.
 */
package jp.obnotia.sscore.housevast.selection;

public interface HouseVASTVideoSizeCapability {
   boolean isSizeSupported(int width, int height);
}
