/*
 * Contract for deciding whether a media file can be played.
 */
package jp.obnotia.sscore.housevast.selection;

import jp.obnotia.sscore.vast.model.MediaFile;

public interface HouseVASTMediaSupport {
   boolean isSupported(MediaFile file);
}
