/*
 * Hosts the app's Compose screen and wires it to app-wide services when it is created. onCreate
 * applies the theme, publishes this instance and its session callback in static holders, connects
 * billing, sync, notification-worker scheduling, ad consent, cloud sync and event subscriptions,
 * then sets the Compose content; onDestroy undoes the static registrations and subscriptions. Deep
 * links arriving by intent go through handleIntent, while notification requests parked in
 * PendingLaunch are consumed in onResume, gated by the intentHandled flag. Volume keys are
 * remapped from user settings, and scheduleNextRun publishes the notification worker's status to
 * SyncService.
 */
package com.tortafen.cmp;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.lifecycle.LifecycleOwnerKt;

import com.fennoria.auth_api.Account;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.domain.AccountIdWIN;
import com.fennoria.domain.Theme;
import com.fennoria.shared_api.BillingDelegate;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Objects;

import jp.quasatro.util.MyLog;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import org.koin.java.KoinJavaComponent;
import com.fennoria.AppConfig;
import com.fennoria.BuildInfo;
import com.fennoria.Logger;
import com.fennoria.ThemeHelper;
import com.fennoria.ThemeState;
import com.fennoria.ThemeStyle;

public class CmpActivity extends FragmentActivity implements FennoRiaInterface {
    /**
     * Worker-enabled value used by scheduleNextRun; while it is null, that method starts a
     * WorkerStatusTask instead of publishing a status directly.
     */
    public Boolean cachedEnabled;
    /**
     * Keeps scheduleNextRun from launching a second WorkerStatusTask; it is set to true there and
     * nothing in this class resets it.
     */
    public boolean launchPending;
    /**
     * Set at the end of onCreate on every path, so the first onResume after creation skips
     * PendingLaunch and only clears the flag.
     */
    public boolean intentHandled;
    /**
     * Unsubscribe functions returned by the AppEvents subscriptions, invoked in onDestroy so the
     * listeners stop holding this activity.
     */
    public Function0 primarySubscription;
    public Function0 secondarySubscription;
    /**
     * Only the night-mode bits of uiMode, so onConfigurationChanged reacts to day/night switches
     * and ignores other configuration changes.
     */
    public int lastUiMode;
    /**
     * The three lazies below are built by ActivityInitializer with different byte tags, in
     * synchronized mode, on first getValue.
     */
    public final Lazy stateLiveData = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 11));
    public final Lazy themeController = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 12));
    public final Lazy appConfig = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new ActivityInitializer(this, (byte) 13));
    public final Lazy logHolder = LazyKt.lazy(new LoggerProvider((byte) 7));
    /**
     * This initializer calls logger() and stateLiveData.getValue() while the object is being
     * constructed, so logHolder and stateLiveData must stay declared above it; moved below, they
     * would still be null here.
     */
    public final SessionManager sessionManager =
            new SessionManager(this, logger(), (StateStream) stateLiveData.getValue());
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    public final ActivityResultLauncher activityLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new EventCallback(this, (byte) 18));

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Masking keeps only night bits, e.g. uiMode 0x21 & 0x30 gives 0x20, which is
        // UI_MODE_NIGHT_YES and logs NIGHT.
        int mode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (this.lastUiMode != mode) {
            this.lastUiMode = mode;
            this.logger()
                    .info("uiMode changed: ".concat(mode == Configuration.UI_MODE_NIGHT_YES ? "NIGHT" : "DAY"));
            ((ThemeHelper) this.themeController.getValue()).applyTheme(this, ThemeStyle.WithToolbar);
            ThemeState.update();
            this.logger().info("Theme updated: isLightTheme="
                    + Theme.getCurrentTheme().isLightTheme());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ((ThemeHelper) this.themeController.getValue()).applyTheme(this, ThemeStyle.WithToolbar);
        // Baseline for onConfigurationChanged; without it, the first change would compare against
        // 0 and always look like a switch.
        this.lastUiMode = this.getResources()
                .getConfiguration()
                .uiMode & Configuration.UI_MODE_NIGHT_MASK;
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Static pointer to the live activity, cleared in onDestroy only if it still points here.
        CurrentActivity.activity = this;
        // The store tells whether the subscription is bought; the app's edition follows it
        ((BillingDelegate) KoinJavaComponent.get(BillingDelegate.class)).prepareBillingClient(this, subscribed -> {
            logger().info("subscribed: " + subscribed);
            return Unit.INSTANCE;
        });
        // onDestroy clears this by identity, so the callback published here must stay the same
        // object as sessionManager.callback.
        ActiveSession.callback = this.sessionManager.callback;
        // Any exception from the Koin lookups or the launch is swallowed, so onCreate continues
        // with sync callbacks left unset.
        try {
            RegistryStore accountRegistry = (RegistryStore) KoinJavaComponent.get(RegistryStore.class);
            SyncService sync = (SyncService) KoinJavaComponent.get(SyncService.class);
            sync.registryCallback = new RegistryCallback(this, accountRegistry, (byte) 9);
            sync.activityCallback = new ActivityAction(this, (byte) 3);
            BuildersKt.launch(
                    LifecycleOwnerKt.getLifecycleScope(this),
                    EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT,
                    new RegistryTask(accountRegistry, this, (byte) 1));
        } catch (Exception ignored) {
        }
        Logger logger = this.logger();
        Lazy settings = LazyKt.lazy(new SettingsProvider((byte) 24));
        // NextWorkerRunAt is read before and after scheduling, and -1 means unset; e.g. old -1 and
        // new 5000 logs 5000, while an unchanged value logs nothing.
        if (((SharedPreferences) settings.getValue()).getBoolean("UseIntervalNotification", false)) {
            long oldTime = ((SharedPreferences) settings.getValue()).getLong("NextWorkerRunAt", -1L);
            WorkScheduler.schedule(logger, this);
            long newTime = ((SharedPreferences) settings.getValue()).getLong("NextWorkerRunAt", -1L);
            if (oldTime != newTime && newTime != -1L) {
                logger.log(new LogMessage(newTime, (byte) 6));
            }
        } else {
            // With interval notifications off, any scheduled worker is cancelled on every
            // creation.
            WorkScheduler.cancel(logger, this);
        }
        // A second SessionManager built with the configured environment, used only for this check
        // and not kept.
        SessionManager environmentCheck =
                new SessionManager(
                        this.logger(),
                        ((AppConfig) this.appConfig.getValue()).environment);
        environmentCheck.check();
        // getOrNull returns null when no CloudSync is bound; the StateObserver receives that
        // possibly null value, and the cloud launch below is skipped.
        CloudSync cloud = (CloudSync) KoinJavaComponent.getOrNull(CloudSync.class);
        ((StateStream) this.stateLiveData.getValue())
                .observe(
                        this,
                        new StateObserver(
                                this,
                                cloud,
                                (byte) 19));
        AdConsentManager ads = (AdConsentManager) KoinJavaComponent.getOrNull(AdConsentManager.class);
        if (ads != null) {
            // A weak reference lets the consent manager reach the activity without keeping a
            // destroyed one alive.
            ads.activityRef = new WeakReference(this);
            ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false);
            // EEA consent testing is possible only in debug builds and only when the
            // eeaConsentTest setting is true. The configured test device ids are copied into the
            // debug settings.
            if (BuildInfo.isDebug()) {
                Boolean testEnabled = AppSettings.eeaConsentTest.getValue();
                if (testEnabled) {
                    MyLog.dd("広告同意: EEA としてテストします");
                    ConsentDebugSettings.Builder config = new ConsentDebugSettings.Builder(this);
                    config.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
                    for (String deviceId : AdConsentManager.testDeviceIds) {
                        config.addTestDeviceHashedId(deviceId);
                    }
                    paramsBuilder.setConsentDebugSettings(config.build());
                }
            }
            // The consent info update reports through ConsentInfoCallback on success and
            // EventCallback on error, both built around ads.
            ConsentInformation consentProvider = UserMessagingPlatform.getConsentInformation(ads.context);
            ConsentRequestParameters requestConfig = paramsBuilder.build();
            ConsentInfoCallback callback =
                    new ConsentInfoCallback(this, ads, (byte) 5);
            EventCallback errorCallback =
                    new EventCallback(ads, (byte) 11);
            consentProvider.requestConsentInfoUpdate(this, requestConfig, callback, errorCallback);
        }
        if (cloud != null) {
            ActivityAction callback =
                    new ActivityAction(this, (byte) 0);
            // Launched in lifecycleScope, so the cloud sync coroutine is cancelled when the
            // activity is destroyed.
            BuildersKt.launch(
                    LifecycleOwnerKt.getLifecycleScope(this),
                    EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT,
                    new CloudSyncTask(cloud, this, callback));
        }
        // Also called in onResume, so the session is refreshed both at creation and on every
        // return to the foreground.
        this.sessionManager.refresh();
        ActivityRegistry.register(this);
        ActivityWatcher.watch(this);
        this.primarySubscription = AppEvents.primary.subscribe(new ActivityListener(this, (byte) 1));
        this.secondarySubscription = AppEvents.secondary.subscribe(new ActivityFunction(this, (byte) 2));
        ActivityFunction compositeContentProvider =
                new ActivityFunction(this, (byte) 0);
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(-457962283, true, compositeContentProvider));
        // The intent is handled only on a fresh creation not launched from recents; a recreation
        // or history launch only logs the action, so a link or notification intent is not
        // processed twice.
        if (savedInstanceState == null) {
            Intent launchIntent = this.getIntent();
            int flags =
                    launchIntent != null
                            ? launchIntent.getFlags()
                            : 0;
            if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                this.handleIntent(this.getIntent());
                this.intentHandled = true;
                // Returning here skips the restore log below, but intentHandled has already been
                // set.
                return;
            }
        }
        Logger restoreLog = this.logger();
        Intent restoredIntent = this.getIntent();
        String action =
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
        // Both subscriptions may be null if onCreate never reached them, hence the null checks.
        Function0 unsubscriber = this.primarySubscription;
        if (unsubscriber != null) {
            unsubscriber.invoke();
        }
        unsubscriber = this.secondarySubscription;
        if (unsubscriber != null) {
            unsubscriber.invoke();
        }
        // Identity checks keep a newer instance's registrations intact when it was created before
        // this one is destroyed.
        if (CurrentActivity.activity == this) {
            CurrentActivity.activity = null;
        }
        if (ActiveSession.callback == this.sessionManager.callback) {
            ActiveSession.callback = null;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        VolumeKeyAction keyAction;
        // Only the two volume keys are intercepted; every other key goes straight to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                return super.onKeyDown(keyCode, event);
            }
            keyAction = AppSettings.volumeDownAction();
        } else {
            keyAction = AppSettings.volumeUpAction();
        }
        // This branches on enum ordinals, so reordering or adding VolumeKeyAction constants
        // changes the behavior silently or reaches NoWhenBranchMatchedException. Ordinals 0 and 3 fall through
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
                    Function1 handler = VolumeKeyHandlers.handler;
                    if (handler != null && ((Boolean) handler.invoke(keyAction)).booleanValue()) {
                        return true;
                    }
                    break;
                }
            default:
                throw new NoWhenBranchMatchedException();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        VolumeKeyAction keyAction;
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                return super.onKeyUp(keyCode, event);
            }
            keyAction = AppSettings.volumeDownAction();
        } else {
            keyAction = AppSettings.volumeUpAction();
        }
        // This mirrors onKeyDown: ordinals 1 and 2 reach the handler on key-up, while 4 to 7 are
        // swallowed here after their handler ran on key-down, so each action fires on one edge and
        // the other edge never changes the volume; 0 and 3 pass through on both.
        switch (keyAction.ordinal()) {
            case 0:
            case 3:
                break;
            case 1:
            case 2:
                {
                    Function1 handler = VolumeKeyHandlers.handler;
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
                throw new NoWhenBranchMatchedException();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent; intentHandled is not set, so the
        // next onResume still consumes PendingLaunch.
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.sessionManager.refresh();
        // Right after onCreate handled the launch intent, this resume only resets the flag and
        // leaves pending requests for a later resume.
        if (this.intentHandled) {
            this.intentHandled = false;
        } else {
            LaunchRequest pendingParam = PendingLaunch.request;
            if (pendingParam != null) {
                // The request is cleared before building, so a DeckParam that cannot be built is
                // dropped rather than retried on every resume.
                PendingLaunch.request = null;
                String deckParam = DeckParamBuilder.build(pendingParam, KoinJavaComponent.getKoin(), this.logger());
                if (deckParam == null) {
                    this.logger()
                            .warn("通知からタブ遷移(onResume経由): DeckParam を構築できなかった");
                    // This early return also skips the pending-login check below, leaving
                    // PendingLaunch.account for a later resume.
                    return;
                }
                this.logger()
                        .info(
                                "通知からタブ遷移(onResume経由): ".concat(
                                        deckParam));
                BuildersKt.launch(
                        LifecycleOwnerKt.getLifecycleScope(this),
                        EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT,
                        new ActivityTask(
                                this,
                                deckParam,
                                (byte) 21));
            }
            AccountIdWIN pendingLogin = PendingLaunch.account;
            if (pendingLogin != null) {
                // Cleared before lookup, so an account id with no matching account is logged once
                // and discarded.
                PendingLaunch.account = null;
                AccountRepository accountService =
                        (AccountRepository) KoinJavaComponent.get(AccountRepository.class);
                Account account =
                        accountService.getAccountByAccountId(pendingLogin);
                if (account == null) {
                    this.logger()
                            .warn("通知から再ログイン(onResume経由): アカウントが見つからない: "
                                            + pendingLogin);
                    return;
                }
                this.logger()
                        .info("通知から再ログイン(onResume経由): " + pendingLogin);
                BuildersKt.launch(
                        LifecycleOwnerKt.getLifecycleScope(this),
                        EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT,
                        new ActivityTask(
                                this,
                                account,
                                (byte) 22));
            }
        }
    }

    public final Logger logger() {
        return (Logger) this.logHolder.getValue();
    }

    public final void handleIntent(Intent intent) {
        if (intent != null) {
            // Only ACTION_VIEW intents carrying data are treated as deep links; any other intent
            // falls through to the pending-request check.
            if (Objects.equals(
                                    intent.getAction(),
                                    Intent.ACTION_VIEW)
                            && intent.getData()
                                    != null) {
                String url = String.valueOf(intent.getData());
                Logger linkLog = DeepLinks.log;
                linkLog.info("handleDeepLink: ".concat(url));
                // Design-import URLs are matched first and published to designImports, so they
                // never reach the general handlers.
                if (DesignImport.matcher.getValue().matches(url)) {
                    linkLog.info("design import url: ".concat(url));
                    DeepLinks.designImports.setValue(url);
                    return;
                }

                // Handlers are tried in list order, and the first one that returns true claims the
                // URL; if none does, the link is logged as unknown.
                Iterator handlers = DeepLinks.handlers.getValue().iterator();
                while (handlers.hasNext()) {
                    if (((Boolean) ((Function1) handlers.next()).invoke(url)).booleanValue()) {
                        return;
                    }
                }

                linkLog.warn("Unknown deep link: ".concat(url));
                return;
            }

            // A non-VIEW intent with a pending DeckParam is only logged here. The actual tab
            // switch happens in onResume, which consumes PendingLaunch.request.
            if (PendingLaunch.request
                    != null) {
                this.logger()
                        .info(
                                "通知からタブ遷移: PendingDeckParamHolder 経由で処理する");
                return;
            }
        }
    }

    /**
     * Publishes the worker status only when interval notifications are on and NextWorkerRunAt is
     * set, i.e. not -1.
     */
    public final void scheduleNextRun() {
        try {
            Lazy prefsHolder = LazyKt.lazy(new SettingsProvider((byte) 24));
            SyncService syncService = (SyncService) KoinJavaComponent.get(SyncService.class);
            if (((SharedPreferences) prefsHolder.getValue()).getBoolean("UseIntervalNotification", false)) {
                long nextRunTime = ((SharedPreferences) prefsHolder.getValue()).getLong("NextWorkerRunAt", -1L);
                if (nextRunTime != -1L) {
                    Logger logger = this.logger();
                    WorkStateReader observer = new WorkStateReader(logger, this);
                    // Running is derived from the current work state at call time, so the
                    // published value is a snapshot.
                    boolean running = observer.currentState() == WorkState.RUNNING;
                    Boolean enabled = this.cachedEnabled;
                    // With the enabled value cached, the status is set synchronously with a null
                    // first field; otherwise at most one WorkerStatusTask is started, carrying the
                    // same run time and running flag.
                    if (enabled != null) {
                        WorkerStatus data =
                                new WorkerStatus(null, nextRunTime, enabled, running);
                        syncService.workerStatus.setValue(data);
                    } else if (!this.launchPending) {
                        this.launchPending = true;
                        BuildersKt.launch(
                                LifecycleOwnerKt.getLifecycleScope(this),
                                EmptyCoroutineContext.INSTANCE,
                                CoroutineStart.DEFAULT,
                                new WorkerStatusTask(
                                        this,
                                        syncService,
                                        nextRunTime,
                                        running));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
