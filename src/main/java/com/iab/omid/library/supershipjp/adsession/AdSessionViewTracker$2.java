/*
 * Window-focus listener that calls i.c().d() on every focus change, whether focus is gained or
 * lost.
 */
package com.iab.omid.library.supershipjp.adsession;

import android.view.ViewTreeObserver;

import com.iab.omid.library.supershipjp.internal.i;

class AdSessionViewTracker$2 implements ViewTreeObserver.OnWindowFocusChangeListener {
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        i.c().d();
    }

    public AdSessionViewTracker$2() {}
}
