/*
 * Tracks a view's window focus through listeners shared with AdSessionViewTracker$1.
 */
package com.iab.omid.library.supershipjp.adsession;

import android.view.View;
import android.view.ViewTreeObserver;

import com.iab.omid.library.supershipjp.internal.i;

class AdSessionViewTracker {

    public com.iab.omid.library.supershipjp.weakreference.a a;
    public ViewTreeObserver.OnWindowFocusChangeListener b;
    public View.OnAttachStateChangeListener c;

    /**
     * Does nothing while b is set, so repeated attaches register only one listener. The immediate
     * call covers a view that already has focus, because the listener fires only on later changes.
     */
    public final void a(View view) {
        if (b == null) {
            b = new AdSessionViewTracker$2();

            view.getViewTreeObserver().addOnWindowFocusChangeListener(b);
            if (view.hasWindowFocus()) {
                i.c().d();
            }
        }
    }

    public AdSessionViewTracker() {}
}
