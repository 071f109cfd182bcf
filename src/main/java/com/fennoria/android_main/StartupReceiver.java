/*
 * Broadcast receiver that, on each broadcast, logs a start entry, runs StartupHelper.prepare and
 * may schedule an interval notification driven by shared preferences. It ends by scheduling a task
 * on the logger, using the interval from the app settings. The logger and notifier are created
 * lazily for each receiver instance and reused across the steps of onReceive.
 */
package com.fennoria.android_main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.java.KoinJavaComponent;
import com.fennoria.AppConfig;
import com.fennoria.android_main.ui.AppLog;
import com.fennoria.Logger;
import com.tortafen.cmp.SettingsProvider;

public final class StartupReceiver extends BroadcastReceiver implements KoinComponent {
    public final Lazy lazyLogger;
    public final Lazy lazyNotifier;

    public StartupReceiver() {
        // Created on first getValue only; onReceive reads it only when the interval-notification
        // preference is on.
        this.lazyNotifier = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new NotifierFactory(this, (byte) 14));
        this.lazyLogger = LazyKt.lazy(new StartupLogFactory((byte) 2));
    }

    @Override
    public Koin getKoin() {
        // Resolves against the global Koin instance rather than a scoped one.
        return KoinJavaComponent.getKoin();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((Logger) this.lazyLogger.getValue()).info("start");
        // Read before the preference branch and used only by the final schedule call, so it is
        // separate from the notification interval parsed below.
        long repeatInterval = AppConfig.Companion.getSettings().getIntervalMillis();
        StartupHelper.prepare((Logger) this.lazyLogger.getValue());
        Lazy lazyPrefs = LazyKt.lazy(new SettingsProvider((byte) 24));
        if (((SharedPreferences) lazyPrefs.getValue()).getBoolean("UseIntervalNotification", false)) {
            String intervalMinutes = ((SharedPreferences) lazyPrefs.getValue()).getString("NotificationIntervalMinutes", "10");
            long repeatIntervalMillis;
            try {
                // The preference holds minutes as text. The default "10" gives 600000 ms, a null
                // value is treated as "0" and gives 0 ms, and non-numeric text throws into the
                // catch.
                repeatIntervalMillis = Long.valueOf(intervalMinutes == null ? "0" : intervalMinutes) * 60000L;
            } catch (Exception e) {
                AppLog.printStackTrace(e);
                // falls back to 15 minutes
                repeatIntervalMillis = 900000L;
            }
            Notifier notifier = (Notifier) this.lazyNotifier.getValue();
            Logger logger = (Logger) this.lazyLogger.getValue();
            notifier.getClass();
            IntervalNotification notif = new IntervalNotification(logger, context);
            notif.schedule(repeatIntervalMillis, true);
        }
        ((Logger) this.lazyLogger.getValue()).schedule(new StartupLogFactory((byte) 1), repeatInterval);
    }
}
