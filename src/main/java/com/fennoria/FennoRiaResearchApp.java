/*
 * Sets up the application at launch. It works out whether the device is a tablet and stores that
 * in two shared places, then starts Koin with the single app module. Only after that does it run
 * the base class start-up.
 */
package com.fennoria;

import android.util.Log;

import java.util.Collections;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.core.module.Module;

public final class FennoRiaResearchApp extends BaseApplication {

    /**
     * Built once from AppComponentProvider on the first getValue call, using Kotlin's default
     * synchronized lazy mode.
     */
    public final Lazy lazyComponent;

    public FennoRiaResearchApp() {
        lazyComponent = LazyKt.lazy(new AppComponentProvider((byte) 12));
    }

    @Override
    public final void onCreate() {
        Log.i("FennoRiaResearch", "App: start");
        // Devices of 600dp and wider are treated as tablets
        DeviceInfo.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // Copies the same flag into the current layout settings, so code reading either place sees
        // one value.
        LayoutSettings.current.isTablet = DeviceInfo.isTablet;
        List<Module> modules = Collections.singletonList(AppModule.module);
        // Any exception from startKoin is only logged as a warning; start-up continues and the
        // "koin initialized" line below is logged either way.
        try {
            DefaultContextExtKt.startKoin(koin -> {
                KoinExtKt.androidContext(koin, this);
                koin.modules(modules);
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            new Logger("InitKoin").warn("Koin initialization skipped or failed: " + e.getMessage());
        }
        Log.i("FennoRiaResearch", "App: koin initialized");
        // Runs after the Koin setup attempt, so anything the base class does in onCreate comes
        // after the module list was handed to Koin.
        super.onCreate();
    }
}
