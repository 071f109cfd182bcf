package unnamed;

import android.window.OnBackInvokedCallback;

import jp.obnotia.sscore.housevast.player.HouseVASTBackInvoked;
import kotlin.jvm.functions.Function0;

/**
 * Merged lambda group of the back-invoked callbacks. Id 1: HouseVASTBackInvoked's callback, which
 * runs the registered action.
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
                HouseVASTBackInvoked.invokeCallback((Function0) action);
                return;
            default:
                throw new IllegalStateException("BackInvokedCallbackAdapter id " + id);
        }
    }
}
