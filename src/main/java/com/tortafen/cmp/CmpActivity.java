package com.tortafen.cmp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import unnamed.Account;
import unnamed.AccountKey;
import unnamed.AccountRepository;
import unnamed.ActiveSession;
import unnamed.ActivityAction;
import unnamed.ActivityBinder;
import unnamed.ActivityFunction;
import unnamed.ActivityInitializer;
import unnamed.ActivityListener;
import unnamed.ActivityRegistry;
import unnamed.ActivitySetup;
import unnamed.ActivityTask;
import unnamed.ActivityTracker;
import unnamed.AdConsentManager;
import unnamed.AppConfig;
import unnamed.AppEvents;
import unnamed.AppHooks;
import unnamed.AppSettings;
import unnamed.AppThemes;
import unnamed.BackgroundExecutor;
import unnamed.BaseActivity;
import unnamed.BuildInfo;
import unnamed.CloudConfigCallback;
import unnamed.CloudSync;
import unnamed.CloudSyncTask;
import unnamed.ComposableContent;
import unnamed.ConsentCore;
import unnamed.ConsentInfo;
import unnamed.ConsentInfoProvider;
import unnamed.ConsentParamsBuilder;
import unnamed.ConsentRequestParams;
import unnamed.ConsentUpdateTask;
import unnamed.ContentHost;
import unnamed.Coroutines;
import unnamed.CurrentActivity;
import unnamed.DebugLog;
import unnamed.DebugSettingsBuilder;
import unnamed.DeckParamBuilder;
import unnamed.DeepLinks;
import unnamed.DependencyScope;
import unnamed.DesignImport;
import unnamed.DiComponent;
import unnamed.Equality;
import unnamed.EventCallback;
import unnamed.GlobalCallbacks;
import unnamed.IteratorErrors;
import unnamed.KeyActionCallback;
import unnamed.LazyHolder;
import unnamed.LazyMode;
import unnamed.Lazies;
import unnamed.Lifecycles;
import unnamed.LogMessage;
import unnamed.Logger;
import unnamed.PendingDeckParam;
import unnamed.PendingNotifications;
import unnamed.RegistryCallback;
import unnamed.RegistryStore;
import unnamed.RegistryTask;
import unnamed.ResultContract;
import unnamed.ResultLauncher;
import unnamed.SessionCallback;
import unnamed.SessionManager;
import unnamed.Settings;
import unnamed.SettingsProvider;
import unnamed.SetupDefaults;
import unnamed.SetupHandler;
import unnamed.SharedState;
import unnamed.StartupHooks;
import unnamed.StateObserver;
import unnamed.StateStream;
import unnamed.SyncLazy;
import unnamed.SyncService;
import unnamed.ThemeConfig;
import unnamed.ThemeController;
import unnamed.ThemeRepository;
import unnamed.ThemeState;
import unnamed.TrackerDefaults;
import unnamed.TypeRefs;
import unnamed.Unreachable;
import unnamed.Unsubscriber;
import unnamed.UrlMatcher;
import unnamed.ValueFlow;
import unnamed.ValueProvider;
import unnamed.VolumeKeyAction;
import unnamed.VolumeKeyHandlers;
import unnamed.WindowSetup;
import unnamed.WorkScheduler;
import unnamed.WorkState;
import unnamed.WorkStateReader;
import unnamed.WorkerStatus;
import unnamed.WorkerStatusTask;

public class CmpActivity extends BaseActivity implements DiComponent {
    public Boolean cachedEnabled;
    public boolean launchPending;
    public boolean intentHandled;
    public Unsubscriber cleanupA;
    public Unsubscriber cleanupB;
    public int lastUiMode;
    public final SyncLazy workScheduler = Lazies.create(LazyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 9));
    public final SyncLazy themeHelper = Lazies.create(LazyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 10));
    public final SyncLazy stateLiveData = Lazies.create(LazyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 11));
    public final SyncLazy themeController = Lazies.create(LazyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 12));
    public final SyncLazy appConfig = Lazies.create(LazyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 13));
    public final LazyHolder logHolder = new LazyHolder(new ValueProvider((byte) 7));
    public final LazyHolder pendingRouter = new LazyHolder(new ValueProvider(this));
    /**
     * This initializer runs during construction and reads logHolder and stateLiveData, so both
     * fields must stay declared above it. Moving them below would make this line read a null
     * field.
     */
    public final SessionManager sessionManager =
            new SessionManager(this, logger(), (StateStream) stateLiveData.getValue());
    public final ResultLauncher activityLauncher =
            registerForResult(
                    new EventCallback(this, (byte) 18),
                    new ResultContract((byte) 7));
    public final LazyHolder prefsHolder = new LazyHolder(new ActivityAction(this, (byte) 2));

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // 48 masks the night-mode bits of uiMode. 32 is the night value, and anything else is
        // logged as DAY.
        int mode = config.uiMode & 48;
        if (this.lastUiMode != mode) {
            this.lastUiMode = mode;
            this.logger()
                    .info("uiMode changed: ".concat(mode == 32 ? "NIGHT" : "DAY"));
            ((ThemeController) this.themeController.getValue()).apply(this, ThemeConfig.WithToolbarConfig);
            ThemeState themeBase = ThemeState.INSTANCE;
            ThemeState.update();
            Logger themeLog = this.logger();
            AppThemes themes = AppThemes.INSTANCE;
            themeLog.info("Theme updated: isLightTheme="
                    + ThemeRepository.current().colors.isLight);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ((ThemeController) this.themeController.getValue()).apply(this, ThemeConfig.WithToolbarConfig);
        // This records the starting night-mode bits so onConfigurationChanged re-applies the theme
        // only on a real change, not on every configuration change.
        this.lastUiMode = this.getResources()
                .getConfiguration()
                .uiMode & 48;
        SyncLazy startupState = StartupHooks.state;
        StartupHooks.attach(this);
        WindowSetup.configure(this, null, 3);
        super.onCreate(savedInstanceState);
        CurrentActivity.instance = this;
        ActiveSession.callback = (SessionCallback) this.sessionManager.callback;
        // A failure in any lookup or assignment here abandons the remaining callback wiring in
        // this block, and onCreate continues without it.
        try {
            RegistryStore emailRegistry = (RegistryStore)
                    ((DependencyScope) DiComponent.container().registry.rootScope).get(TypeRefs.of(RegistryStore.class), null, null);
            SyncService sync = (SyncService)
                    ((DependencyScope) DiComponent.container().registry.rootScope).get(TypeRefs.of(SyncService.class), null, null);
            sync.registryCallback = new RegistryCallback(this, emailRegistry, (byte) 9);
            sync.activityCallback = new ActivityAction(this, (byte) 3);
            GlobalCallbacks.activityAction = new ActivityAction(this, (byte) 4);
            Coroutines.launch(
                    Lifecycles.scopeOf(this),
                    null,
                    null,
                    new RegistryTask(emailRegistry, this, null, (byte) 1),
                    3);
        } catch (Exception ignored) {
        }
        AppHooks.primaryHandler = new ActivityFunction(this, (byte) 1);
        AppHooks.secondaryHandler = new ActivityListener(this, (byte) 0);
        WorkScheduler works = (WorkScheduler) this.workScheduler.getValue();
        Logger logger = this.logger();
        works.getClass();
        LazyHolder settings = new LazyHolder(new SettingsProvider((byte) 24));
        // NextWorkerRunAt is read before and after scheduling so a log entry is written only when
        // scheduling moved the next run time. -1 is the default meaning no time is stored, and it
        // is never logged.
        if (((Settings) settings.getValue()).getBoolean("UseIntervalNotification", false)) {
            long oldTime = ((Settings) settings.getValue()).getLong(-1L, "NextWorkerRunAt");
            WorkScheduler.schedule(logger, this);
            long newTime = ((Settings) settings.getValue()).getLong(-1L, "NextWorkerRunAt");
            if (oldTime != newTime && newTime != (long) -1) {
                logger.log(new LogMessage(newTime, (byte) 6));
            }
        } else {
            // When interval notifications are off, any previously scheduled work is cancelled on
            // every create, not only once.
            WorkScheduler.cancel(logger, this);
        }
        SessionManager conflict =
                new SessionManager(
                        this.logger(),
                        ((AppConfig) this.appConfig.getValue()).environment);
        conflict.check();
        CloudSync cloud = (CloudSync)
                ((DependencyScope) DiComponent.container().registry.rootScope).getOrNull(TypeRefs.of(CloudSync.class), null);
        ((StateStream) this.stateLiveData.getValue())
                .observe(
                        this,
                        new StateObserver(
                                this,
                                cloud,
                                (byte) 19));
        AdConsentManager ads =
                (AdConsentManager)
                        ((DependencyScope) DiComponent.container().registry.rootScope).getOrNull(TypeRefs.of(AdConsentManager.class), null);
        // Consent and cloud sync are optional registrations. When getOrNull returns null, the
        // matching setup is skipped.
        if (ads != null) {
            ads.activityRef = new WeakReference(this);
            ConsentParamsBuilder paramsBuilder = new ConsentParamsBuilder((byte) 17, false);
            // Forced EEA consent testing is possible only in debug builds and only when the
            // eeaConsentTest setting is true. The configured test device ids are copied into the
            // debug settings.
            if (BuildInfo.isDebug()) {
                Boolean testEnabled = (Boolean)
                        AppSettings.eeaConsentTest.value;
                if (testEnabled) {
                    DebugLog.print("広告同意: EEA としてテストします");
                    DebugSettingsBuilder config = new DebugSettingsBuilder(this);
                    config.forceTesting = true;
                    for (String deviceId : (List<String>) AdConsentManager.testDeviceIds) {
                        ((ArrayList) config.testDeviceIds).add(deviceId);
                    }
                    paramsBuilder.debugSettings = config.build();
                }
            }
            ConsentInfo consentProvider =
                    (ConsentInfo)
                            ((ConsentInfoProvider)
                                            ConsentCore.from(
                                                            ads.context)
                                                    .infoProvider)
                                    .get();
            ConsentRequestParams requestConfig = new ConsentRequestParams(paramsBuilder);
            CloudConfigCallback callback =
                    new CloudConfigCallback(this, ads, (byte) 5);
            EventCallback errorCallback =
                    new EventCallback(ads, (byte) 11);
            // Inline consent info update: mark as requested, store params, record timestamp, run in background.
            synchronized (consentProvider.lock) {
                // Only the requested flag is written under the provider lock. The params and
                // timestamp are set outside the lock, before the update task is queued on the
                // executor.
                consentProvider.updateRequested = true;
            }
            consentProvider.requestParams = requestConfig;
            ((Queue) consentProvider.stats.timestamps.get()).add(System.currentTimeMillis());
            ConsentCore core = consentProvider.core;
            ConsentUpdateTask updateTask =
                    new ConsentUpdateTask(core, this, requestConfig, callback, errorCallback, (byte) 2);
            ((BackgroundExecutor) core.executor).execute(updateTask);
        }
        if (cloud != null) {
            ActivityAction callback =
                    new ActivityAction(this, (byte) 0);
            Coroutines.launch(
                    Lifecycles.scopeOf(this),
                    null,
                    null,
                    new CloudSyncTask(cloud, this, callback, null),
                    3);
        }
        this.sessionManager.refresh();
        SharedState trackerState = TrackerDefaults.state;
        ActivityTracker.register(this);
        ArrayList registeredActivities = ActivityRegistry.entries;
        ActivityBinder.bind(this);
        this.cleanupA = AppEvents.primary.subscribe(new ActivityListener(this, (byte) 1));
        this.cleanupB = AppEvents.secondary.subscribe(new ActivityFunction(this, (byte) 2));
        SharedState setupState = SetupDefaults.state;
        ActivitySetup.install(
                this,
                new SetupHandler((byte) 21),
                new ValueProvider((byte) 9),
                new ValueProvider((byte) 10));
        ActivityFunction compositeContentProvider =
                new ActivityFunction(this, (byte) 0);
        ContentHost.setContent(this, new ComposableContent(-457962283, true, compositeContentProvider));
        // The launch intent is handled only on a fresh create that did not come from recent tasks.
        // Both this path and the skip path below set intentHandled, so the first onResume after
        // creation never also replays pending notification work.
        if (savedInstanceState == null) {
            Intent launchIntent = this.getIntent();
            int flags;
            flags =
                    launchIntent != null
                            ? launchIntent.getFlags()
                            : 0;
            // 0x100000: the activity was relaunched from recent tasks
            if ((flags & 1048576) == 0) {
                this.handleIntent(this.getIntent());
                this.intentHandled = true;
                return;
            }
        }
        Logger restoreLog = this.logger();
        Intent restoredIntent = this.getIntent();
        String action;
        action =
                restoredIntent != null
                        ? restoredIntent.getAction()
                        : null;
        restoreLog.info(
                "タスク復帰による再生成のためIntentの再処理をスキップする: action="
                        + action);
        this.intentHandled = true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Both subscriptions made in onCreate are released here. A null field means onCreate ended
        // before subscribing.
        Unsubscriber unsubscriber = this.cleanupA;
        if (unsubscriber != null) {
            unsubscriber.invoke();
        }
        unsubscriber = this.cleanupB;
        if (unsubscriber != null) {
            unsubscriber.invoke();
        }
        // These globals are cleared only if they still point at this instance. A newer
        // CmpActivity, for example one recreated after rotation, can run onCreate before the old
        // one's onDestroy, and its registration must survive.
        if (CurrentActivity.instance == this) {
            CurrentActivity.instance = null;
        }
        if (ActiveSession.callback == (SessionCallback) this.sessionManager.callback) {
            ActiveSession.callback = null;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        VolumeKeyAction keyAction;
        // 24 = volume up, 25 = volume down
        if (keyCode != 24) {
            if (keyCode != 25) {
                return super.onKeyDown(keyCode, event);
            }
            AppSettings appSettings = AppSettings.INSTANCE;
            keyAction = AppSettings.volumeDownAction();
        } else {
            AppSettings appSettings = AppSettings.INSTANCE;
            keyAction = AppSettings.volumeUpAction();
        }
        // This branches on enum ordinals, so reordering or adding VolumeKeyAction constants
        // changes the behavior silently or reaches Unreachable.fail. Ordinals 0 and 3 fall through
        // to default volume handling. Ordinals 1 and 2 swallow the key-down. Ordinals 4 to 7 go to
        // the handler, which consumes the event only if it returns true.
        switch (keyAction.ordinal()) {
            case 0:
            case 3:
                break;
            case 1:
            case 2:
                return true;
            case 4:
            case 5:
            case 6:
            case 7:
                {
                    KeyActionCallback handler = VolumeKeyHandlers.handler;
                    if (handler != null && ((Boolean) handler.invoke(keyAction)).booleanValue()) {
                        return true;
                    }
                    break;
                }
            default:
                Unreachable.fail();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        VolumeKeyAction keyAction;
        // 24 = volume up, 25 = volume down
        if (keyCode != 24) {
            if (keyCode != 25) {
                return super.onKeyUp(keyCode, event);
            }
            AppSettings appSettings = AppSettings.INSTANCE;
            keyAction = AppSettings.volumeDownAction();
        } else {
            AppSettings appSettings = AppSettings.INSTANCE;
            keyAction = AppSettings.volumeUpAction();
        }
        // This mirrors onKeyDown with the roles swapped. Ordinals 1 and 2 go to the handler on
        // key-up, and ordinals 4 to 7 swallow the key-up. Either way both halves of a press are
        // consumed when the action is taken, so the system volume does not change. Keep the two
        // switches in step.
        switch (keyAction.ordinal()) {
            case 0:
            case 3:
                break;
            case 1:
            case 2:
                {
                    KeyActionCallback handler = VolumeKeyHandlers.handler;
                    if (handler != null && ((Boolean) handler.invoke(keyAction)).booleanValue()) {
                        return true;
                    }
                    break;
                }
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                Unreachable.fail();
                return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including recreation checks, see this intent
        // instead of the one from the original launch.
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.sessionManager.refresh();
        // The flag is consumed here, so only the first resume after onCreate skips the
        // pending-notification checks. Later resumes process them.
        if (this.intentHandled) {
            this.intentHandled = false;
        } else {
            PendingDeckParam pendingParam = PendingNotifications.deckParam;
            if (pendingParam != null) {
                // The pending value is cleared before it is used, so it is acted on at most once,
                // even when building the DeckParam fails.
                PendingNotifications.deckParam = null;
                String deckParam = DeckParamBuilder.build(pendingParam, DiComponent.container(), this.logger());
                if (deckParam == null) {
                    this.logger()
                            .warn("通知からタブ遷移(onResume経由): DeckParam を構築できなかった");
                    // This early return also skips the relogin check below, so a pending relogin
                    // stays queued until the next resume.
                    return;
                }
                this.logger()
                        .info(
                                "通知からタブ遷移(onResume経由): ".concat(
                                        deckParam));
                Coroutines.launch(
                        Lifecycles.scopeOf(this),
                        null,
                        null,
                        new ActivityTask(
                                this,
                                deckParam,
                                null,
                                (byte) 21),
                        3);
            }
            AccountKey pendingLogin = PendingNotifications.reloginAccount;
            if (pendingLogin != null) {
                // The relogin request is cleared before the account lookup, so a missing account
                // is logged once and not retried.
                PendingNotifications.reloginAccount = null;
                AccountRepository accountService =
                        (AccountRepository)
                                ((DependencyScope)
                                                DiComponent.container().registry.rootScope)
                                        .get(
                                                TypeRefs.of(
                                                        AccountRepository.class),
                                                null,
                                                null);
                Account account =
                        AccountRepository.find(pendingLogin);
                if (account == null) {
                    this.logger()
                            .warn("通知から再ログイン(onResume経由): アカウントが見つからない: "
                                            + pendingLogin);
                    return;
                }
                this.logger()
                        .info("通知から再ログイン(onResume経由): " + pendingLogin);
                Coroutines.launch(
                        Lifecycles.scopeOf(this),
                        null,
                        null,
                        new ActivityTask(
                                this,
                                account,
                                null,
                                (byte) 22),
                        3);
            }
        }
    }

    public final Logger logger() {
        return (Logger) this.logHolder.getValue();
    }

    public final void handleIntent(Intent intent) {
        if (intent != null) {
            if (Equality.areEqual(
                                    intent.getAction(),
                                    "android.intent.action.VIEW")
                            && intent.getData()
                                    != null) {
                String url = String.valueOf(intent.getData());
                Logger linkLog = DeepLinks.log;
                linkLog.info("handleDeepLink: ".concat(url));
                ((AppConfig)
                        DeepLinks.config.getValue())
                        .getClass();
                // Design import URLs are checked before the general deep link handlers and are
                // published to designImports without reaching them.
                if (((UrlMatcher)
                                DesignImport.matcher
                                        .getValue())
                        .matches(url)) {
                    linkLog.info("design import url: ".concat(url));
                    ValueFlow designImports = DeepLinks.designImports;
                    designImports.updateState(null, url);
                    return;
                }

                Iterator handlers = ((Iterable)
                                ((List)
                                        DeepLinks.handlers
                                                .getValue())).iterator();
                if (handlers.hasNext()) {
                    throw IteratorErrors.unexpected(handlers);
                }

                linkLog.warn("Unknown deep link: ".concat(url));
                return;
            }

            // A non-VIEW intent with a pending DeckParam is only logged here. The actual tab
            // switch happens in onResume, which consumes PendingNotifications.deckParam.
            if (PendingNotifications.deckParam
                    != null) {
                this.logger()
                        .info(
                                "通知からタブ遷移: PendingDeckParamHolder 経由で処理する");
                return;
            }
        }
    }

    public final void scheduleNextRun() {
        try {
            LazyHolder prefsHolder = new LazyHolder(new SettingsProvider((byte) 24));
            SyncService syncService =
                    (SyncService)
                            ((DependencyScope) DiComponent.container().registry.rootScope)
                                    .get(
                                            TypeRefs.of(SyncService.class),
                                            null,
                                            null);
            // Nothing is published when interval notifications are off or no next run time is
            // stored (-1).
            if (((Settings) prefsHolder.getValue()).getBoolean("UseIntervalNotification", false)) {
                long nextRunTime = ((Settings) prefsHolder.getValue()).getLong(-1L, "NextWorkerRunAt");
                if (nextRunTime != (long) -1) {
                    WorkScheduler works = (WorkScheduler) this.workScheduler.getValue();
                    Logger logger = this.logger();
                    works.getClass();
                    WorkStateReader observer = new WorkStateReader(logger, this);
                    boolean running = observer.currentState() == WorkState.RUNNING;
                    Boolean enabled = this.cachedEnabled;
                    // With a cached enabled flag, the status is published synchronously. Without
                    // one, a single background task is started to obtain it. launchPending keeps
                    // repeated calls from starting more than one.
                    if (enabled != null) {
                        WorkerStatus data =
                                new WorkerStatus(null, nextRunTime, enabled, running);
                        syncService.workerStatus.updateState(null, data);
                    } else if (!this.launchPending) {
                        this.launchPending = true;
                        Coroutines.launch(
                                Lifecycles.scopeOf(this),
                                null,
                                null,
                                new WorkerStatusTask(
                                        this,
                                        syncService,
                                        nextRunTime,
                                        running,
                                        null),
                                3);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
