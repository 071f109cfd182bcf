package com.fennoria.android_main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppConfig;
import unnamed.AppLog;
import unnamed.Callback;
import unnamed.DependencyOwner;
import unnamed.IntervalNotification;
import unnamed.LazyValue;
import unnamed.Logger;
import unnamed.Notifier;
import unnamed.NotifierFactory;
import unnamed.PrefsFactory;
import unnamed.PrefsStore;
import unnamed.Registry;
import unnamed.StartupHelper;
import unnamed.hs4;
import unnamed.i4d;
import unnamed.xw4;

/**
 * Runs on the broadcast: logs the start, schedules the interval notification only when that
 * preference is on, then always hands the logger a callback at the configured interval.
 */
public final class StartupReceiver extends BroadcastReceiver implements DependencyOwner {
    public final LazyValue lazyLogger;
    public final hs4 lazyNotifier;

    public StartupReceiver() {
        NotifierFactory nf = new NotifierFactory(this, (byte) 14);
        this.lazyNotifier = i4d.u(xw4.SYNCHRONIZED, nf);
        Callback cb = new Callback((byte) 2);
        this.lazyLogger = new LazyValue(cb);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LazyValue lazyValue = this.lazyLogger;
        ((Logger) lazyValue.getValue()).info("start");
        // Read before the preference checks because the final schedule call uses it whether or not
        // interval notification is enabled.
        long repeatInterval = AppConfig.Companion.getSettings().getIntervalMillis();
        Registry registry = Registry.INSTANCE;
        StartupHelper.prepare((Logger) lazyValue.getValue());
        PrefsFactory pf = new PrefsFactory((byte) 24);
        LazyValue lazyPrefs = new LazyValue(pf);
        // The preference defaults to false, so nothing is scheduled here until it is set.
        if (((PrefsStore) lazyPrefs.getValue()).getBoolean("UseIntervalNotification", false)) {
            String intervalMinutes = ((PrefsStore) lazyPrefs.getValue()).getString("NotificationIntervalMinutes", "10");
            long repeatIntervalMillis;
            try {
                // Minutes become milliseconds: the default "10" gives 600,000. A null string
                // becomes "0", giving 0 rather than throwing. Non-numeric text throws and lands in
                // the catch.
                repeatIntervalMillis = Long.valueOf(intervalMinutes == null ? "0" : intervalMinutes) * 60000L;
            } catch (Exception e) {
                AppLog.printStackTrace(e);
                // falls back to 15 minutes
                repeatIntervalMillis = 900000L;
            }
            Notifier notifier = (Notifier) this.lazyNotifier.getValue();
            Logger logger = (Logger) lazyValue.getValue();
            notifier.getClass();
            IntervalNotification notif = new IntervalNotification(logger, context);
            notif.schedule(repeatIntervalMillis, true);
        }
        // Reached on both paths, with the interval read from the settings, not from the
        // preference.
        Logger logger2 = (Logger) lazyValue.getValue();
        Callback cb = new Callback((byte) 1);
        logger2.schedule(cb, repeatInterval);
    }
}
