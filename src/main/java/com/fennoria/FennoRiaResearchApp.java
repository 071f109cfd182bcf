package com.fennoria;

import android.util.Log;

import java.util.List;

import unnamed.AppLambdas;
import unnamed.AppLogger;
import unnamed.AppModule;
import unnamed.BaseApplication;
import unnamed.CollectionUtils;
import unnamed.DeviceInfo;
import unnamed.DiDeclaration;
import unnamed.DiDeclarations;
import unnamed.DiStartTask;
import unnamed.DiStarter;
import unnamed.LayoutSettings;
import unnamed.LazyImpl;
import unnamed.StartupLambdas;

/**
 * Sets device flags and starts dependency injection before super.onCreate, so later startup code
 * can read them.
 */
public final class FennoRiaResearchApp extends BaseApplication {

    public final LazyImpl lazyComponent;

    public FennoRiaResearchApp() {
        lazyComponent = new LazyImpl(new AppLambdas((byte) 12));
    }

    @Override
    public final void onCreate() {
        Log.i("FennoRiaResearch", "App: start");
        // Devices of 600dp and wider are treated as tablets
        DeviceInfo.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // Copied from DeviceInfo so layout settings and device info agree on the same tablet
        // decision.
        LayoutSettings.current.isTablet = DeviceInfo.isTablet;
        DiDeclaration declaration = DiDeclarations.appDeclaration;
        List modules = CollectionUtils.listOfSingle(AppModule.module);
        StartupLambdas config = new StartupLambdas((byte) 15);
        // If dependency injection fails to start, only a warning is logged and startup continues
        // to super.onCreate.
        try {
            DiStarter.start(new DiStartTask(declaration, modules, config));
        } catch (Exception e) {
            new AppLogger("InitKoin").warn("Koin initialization skipped or failed: " + e.getMessage());
        }
        Log.i("FennoRiaResearch", "App: koin initialized");
        super.onCreate();
    }
}
