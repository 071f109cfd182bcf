/*
 * Attach listener for the tracker's view. On attach it asks the tracker to register its focus
 * listener. On detach it removes that listener if the observer is still alive, then clears the
 * field so the next attach registers a fresh one.
 */
package com.iab.omid.library.supershipjp.adsession;

import android.view.View;

class AdSessionViewTracker$1 implements View.OnAttachStateChangeListener {
    public final AdSessionViewTracker a;

    @Override
    public void onViewAttachedToWindow(View view) {
        a.a(view);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (a.b != null) {
            if (view.getViewTreeObserver().isAlive()) {
                view.getViewTreeObserver().removeOnWindowFocusChangeListener(a.b);
            }
            a.b = null;
        }
    }

    public AdSessionViewTracker$1(AdSessionViewTracker tracker) {
        this.a = tracker;
    }
}
