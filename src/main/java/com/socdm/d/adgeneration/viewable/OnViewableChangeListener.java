/*
 * Callback for a viewable measurement's changes: whether the ad is in view, with a message.
 */
package com.socdm.d.adgeneration.viewable;

public interface OnViewableChangeListener {
    void onViewableChanged(boolean viewable, String message);
}
