/*
 * Registers and unregisters a back-gesture callback on the activity's OnBackInvokedDispatcher,
 * which exists only from Android 13 (API 33). On older versions both methods do nothing, and
 * register returns null. The handle from register is typed Object; pass it back to unregister with
 * the same activity.
 */
package jp.obnotia.sscore.housevast.player;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;

import kotlin.jvm.functions.Function0;

public final class HouseVASTBackInvoked {
    public static final HouseVASTBackInvoked INSTANCE = new HouseVASTBackInvoked();

    public final Object register(Activity activity, Function0 callback) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return null;
            }

            return registerCallback(activity, callback);
    }

    public final void unregister(Activity activity, Object callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // A null handle and any value that is not an OnBackInvokedCallback are ignored, so the
        // null returned on older versions can be passed here.
        if (callback != null) {
            OnBackInvokedCallback backInvokedCallback = null;
            if (callback instanceof OnBackInvokedCallback) {
                backInvokedCallback = (OnBackInvokedCallback) callback;
            }
            OnBackInvokedCallback unpackedCallback = backInvokedCallback;
            if (unpackedCallback != null) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(unpackedCallback);
            }
        }
    }

    public static Object registerCallback(Activity activity, Function0 callback) {
        BackInvokedCallbackAdapter adapter = new BackInvokedCallbackAdapter(callback, (byte) 1);
        // Priority 0 is the dispatcher's default priority.
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, adapter);
        return adapter;
    }

    // 戻る操作が呼ばれたときにコールバックを実行します。
    public static final void invokeCallback(Function0 callback) {
        callback.invoke();
    }
}
