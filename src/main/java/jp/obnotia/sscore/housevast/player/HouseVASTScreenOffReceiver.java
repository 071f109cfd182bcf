/*
 * Tracks whether the device is locked by listening for screen-off and user-present broadcasts, and
 * runs a callback when the user unlocks after a lock. Companion.register reads the keyguard state
 * for the initial value, registers the receiver on the activity for both actions and returns it;
 * the caller must later pass the same activity to unregister. The locked flag is the state shared
 * between onReceive and isScreenUnlocked.
 */
package jp.obnotia.sscore.housevast.player;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HouseVASTScreenOffReceiver extends BroadcastReceiver {

    public static final Companion Companion = new Companion();

    /**
     * Starts from the keyguard state at registration and afterwards follows the broadcasts.
     */
    public boolean locked;

    public final Function0 onUnlocked;

    private HouseVASTScreenOffReceiver(Function0 onUnlocked, boolean isKeyguardLocked) {
        this.onUnlocked = onUnlocked;
        this.locked = isKeyguardLocked;
    }

    public boolean isScreenUnlocked() {
        return !this.locked;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_SCREEN_OFF:
                // Turning the screen off counts as locked even when no keyguard is set.
                this.locked = true;
                break;
            case Intent.ACTION_USER_PRESENT:
                // Notify only when the screen had been locked before the user returned.
                boolean wasLocked = this.locked;
                this.locked = false;
                if (wasLocked) {
                    this.onUnlocked.invoke();
                }
                break;
            default:
                break;
        }
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(this);
    }

    public static final class Companion {

        public HouseVASTScreenOffReceiver register(Activity activity, Function0<Unit> onUnlocked) {
            Object ks = activity.getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager keyguard = (ks instanceof KeyguardManager) ? (KeyguardManager) ks : null;
            // If the keyguard service isn't available, the screen starts out treated as unlocked.
            boolean isLocked = keyguard != null && keyguard.isKeyguardLocked();
            HouseVASTScreenOffReceiver receiver = new HouseVASTScreenOffReceiver(onUnlocked, isLocked);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // From API 33 (TIRAMISU) registration takes an explicit export flag; older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            return receiver;
        }

    }
}
