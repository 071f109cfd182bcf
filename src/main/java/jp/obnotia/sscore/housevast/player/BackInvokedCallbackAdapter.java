/*
 * An OnBackInvokedCallback that, for id 1, passes its stored action, cast to a no-argument Kotlin
 * function, to HouseVASTBackInvoked.invokeCallback. Any other id throws IllegalStateException when
 * back is invoked.
 */
package jp.obnotia.sscore.housevast.player;

import android.window.OnBackInvokedCallback;

import kotlin.jvm.functions.Function0;

/**
 * The back-invoked callback that HouseVASTBackInvoked registers (id 1), which runs the registered
 * action.
 */
public final class BackInvokedCallbackAdapter implements OnBackInvokedCallback {
    private final Object action;
    private final byte id;

    public BackInvokedCallbackAdapter(Object action, byte id) {
        this.action = action;
        this.id = id;
    }

    @Override
    public void onBackInvoked() {
        switch (id) {
            case 1:
                // An action that is not a Function0 fails here with ClassCastException, when back
                // is invoked rather than when the callback is built.
                HouseVASTBackInvoked.invokeCallback((Function0) action);
                return;
            default:
                throw new IllegalStateException("BackInvokedCallbackAdapter id " + id);
        }
    }
}
