package com.tortafen.cmp;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennoria.publish_cross.CrossPostActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AccountId;
import unnamed.AccountIdWIN;
import unnamed.AccountIdWINCompanion;
import unnamed.ActivityActionLambda;
import unnamed.ActivityCallbackLambda;
import unnamed.ActivityDisplay;
import unnamed.ActivityEventLambda;
import unnamed.ActivityHelper;
import unnamed.ActivityInjectLambda;
import unnamed.ActivityObserver;
import unnamed.ActivityPreparer;
import unnamed.ActivityRegistry;
import unnamed.ActivityResultLambda;
import unnamed.ActivitySupplierLambda;
import unnamed.ActivityWatcher;
import unnamed.AppConfig;
import unnamed.AppEvents;
import unnamed.AppIdentity;
import unnamed.AppServices;
import unnamed.CurrentActivity;
import unnamed.ExternalPublishLauncher;
import unnamed.InstanceName;
import unnamed.LogSettings;
import unnamed.PublishDependencies;
import unnamed.PublishHelper;
import unnamed.PublishLauncher;
import unnamed.PublishMode;
import unnamed.PublishRequest;
import unnamed.PublishRequestFactory;
import unnamed.ServiceNoticeLambda;
import unnamed.ServiceType;
import unnamed.SettingsHolder;
import unnamed.StatelessLambda;
import unnamed.StaticLog;
import unnamed.TaggedLogger;
import unnamed.ThemeType;
import unnamed.Unsubscriber;
import unnamed.WindowSetup;
import unnamed.bh4;
import unnamed.dn1;
import unnamed.ek3;
import unnamed.fb5;
import unnamed.gz8;
import unnamed.hn4;
import unnamed.hs4;
import unnamed.i4d;
import unnamed.om1;
import unnamed.p2b;
import unnamed.pj4;
import unnamed.qi8;
import unnamed.ue;
import unnamed.vu8;
import unnamed.xw4;
import unnamed.zg6;
import unnamed.zz2;

/**
 * CMP 世界用の共有・ショートカット入口。
 */
public final class CmpPublishActivity extends ek3 {

    /**
     * Maps the class name of the component that launched this activity to the service it stands
     * for. Several names can point to one service, and any name found here selects the legacy
     * alias mode in onCreate.
     */
    public static final Map LegacyAliasServiceTypes;
    public String sharedText;
    public String sharedVideoUri;
    public PublishRequest publishRequest;
    public ServiceType serviceType;
    public AccountIdWIN accountId;
    public String body;
    public boolean resolveInProgress;
    public Unsubscriber primarySubscription;
    public Unsubscriber secondarySubscription;
    public final hs4 activityHelper;
    public final hs4 appConfig;
    public final hs4 appServices;
    public final hs4 repository;
    public final hs4 preferences;
    public final hs4 resourceProvider;
    public final TaggedLogger logger;
    public final gz8 publishTargets;
    public final gz8 externalPublishers;
    public PublishMode publishMode;
    public List sharedImageUris;
    public final ue activityResultLauncher;
    public final gz8 deferredState;
    public final hs4 publishDependencies;
    public final PublishHelper publishHelper;
    public final qi8 intState;

    static {
        ServiceType mastodon = ServiceType.Mastodon;
        ServiceType misskey = ServiceType.Misskey;
        ServiceType bluesky = ServiceType.Bluesky;
        ServiceType taittsuu = ServiceType.Taittsuu;
        LegacyAliasServiceTypes = fb5.i(new zg6("com.fennoria.publish_mst.MastodonPublishActivity", mastodon), new zg6("com.fennoria.publish_mst.TootComposeActivity", mastodon), new zg6("com.fennoria.compose_mst.TootComposeActivity", mastodon), new zg6("com.fennoria.publish_mky.MisskeyPublishActivity", misskey), new zg6("com.fennoria.publish_mky.NoteComposeActivity", misskey), new zg6("com.fennoria.compose_mky.NoteComposeActivity", misskey), new zg6("com.fennoria.publish_bsky.BlueskyPublishActivity", bluesky), new zg6("com.fennoria.publish_bsky.BlueskyPostComposeActivity", bluesky), new zg6("com.fennoria.compose_bsky.BlueskyPostComposeActivity", bluesky), new zg6("com.fennoria.publish_taittsuu.TaittsuuPublishActivity", taittsuu), new zg6("com.fennoria.publish_taittsuu.TaiitsuComposeActivity", taittsuu));
    }

    public CmpPublishActivity() {
        ActivityInjectLambda helperInit = new ActivityInjectLambda(this, (byte) 0);
        xw4 mode = xw4.SYNCHRONIZED;
        activityHelper = i4d.u(mode, helperInit);
        appConfig = i4d.u(mode, new ActivityInjectLambda(this, (byte) 1));
        appServices = i4d.u(mode, new ActivityInjectLambda(this, (byte) 2));
        repository = i4d.u(mode, new ActivityInjectLambda(this, (byte) 3));
        preferences = i4d.u(mode, new ActivityInjectLambda(this, (byte) 4));
        resourceProvider = i4d.u(mode, new ActivityInjectLambda(this, (byte) 5));
        logger = new TaggedLogger("CmpPublish");
        ActivitySupplierLambda targetsInit = new ActivitySupplierLambda(this, (byte) 6);
        publishTargets = new gz8(targetsInit);
        ActivitySupplierLambda publishersInit = new ActivitySupplierLambda(this, (byte) 7);
        externalPublishers = new gz8(publishersInit);
        publishMode = PublishMode.Share;
        sharedImageUris = zz2.a;
        StatelessLambda resultHandler = new StatelessLambda((byte) 7);
        activityResultLauncher = n(new ActivityResultLambda(this, (byte) 19), resultHandler);
        ActivitySupplierLambda stateInit = new ActivitySupplierLambda(this, (byte) 8);
        deferredState = new gz8(stateInit);
        publishDependencies = i4d.u(mode, new ActivityInjectLambda(this, (byte) 6));
        // Reading publishDependencies here resolves that lazy holder while the activity is still
        // being constructed, before onCreate runs, so its initializer must not depend on onCreate
        // state.
        publishHelper = new PublishHelper(this, logger, (PublishDependencies) publishDependencies.getValue());
        intState = androidx.compose.runtime.e.b(0);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        getAppConfig();
        getAppConfig();
        LogSettings.fileName = "log_search.txt";
        getAppConfig();
        AppIdentity.name = "FennoRiaResearch";
        ActivityHelper helper = (ActivityHelper) activityHelper.getValue();
        helper.attach(this, logger);
        ((ActivityHelper) activityHelper.getValue()).applyTheme(this, ThemeType.NoToolbar);
        ActivityPreparer.prepare(this);
        WindowSetup.enableDefault(this, null, 3);
        super.onCreate(bundle);
        ActivityDisplay.apply(this, SettingsHolder.getInstance().settings.value);
        ActivityRegistry.register(this);
        ActivityWatcher.watch(this);
        ActivityObserver.observe(this, new ActivityActionLambda(this, (byte) 0), new ActivitySupplierLambda(this, (byte) 2), new ActivitySupplierLambda(this, (byte) 5));
        primarySubscription = AppEvents.primary.subscribe(new ActivityEventLambda(this, (byte) 1));
        secondarySubscription = AppEvents.secondary.subscribe(new ActivityCallbackLambda(this, (byte) 2));

        // 起動インテントから投稿モードを判定する
        Intent intent = getIntent();
        // -1 is the "no draft" sentinel, so a draft stored under key -1 can never reach the
        // restore path.
        long restoreDraftKey = intent.getLongExtra("RESTORE_DRAFT_KEY", -1L);
        Map legacyAliases = LegacyAliasServiceTypes;
        PublishMode mode;
        // The checks run in a fixed order: a restore key wins over a legacy alias component, which
        // wins over the deep link. Only an intent that matches none of them is treated as a share.
        if (restoreDraftKey != -1L) {
            mode = PublishMode.ErrorRestore;
        } else {
            ComponentName component = intent.getComponent();
            if (legacyAliases.containsKey(component != null ? component.getClassName() : null)) {
                mode = PublishMode.LegacyAlias;
            } else {
                Uri data = intent.getData();
                // Only an exact match of the whole data URI counts. Any extra path or query makes
                // the intent fall through to share mode.
                if (bh4.b(data != null ? data.toString() : null, "fennoria://toot")) {
                    if (bh4.b(intent.getStringExtra("source"), "widget")) {
                        mode = PublishMode.Widget;
                    } else {
                        mode = PublishMode.Shortcut;
                    }
                } else {
                    mode = PublishMode.Share;
                }
            }
        }
        publishMode = mode;
        logger.debug("publishMode[" + mode + "]");

        // The cases below use the enum ordinal, so reordering the PublishMode constants changes
        // which branch parses which intent.
        int ordinal = publishMode.ordinal();
        switch (ordinal) {
            case 0: {
                Intent shareIntent = getIntent();
                Bundle extras = shareIntent.getExtras();
                CharSequence text;
                CharSequence subject;
                if (extras != null) {
                    text = extras.getCharSequence("android.intent.extra.TEXT");
                    subject = extras.getCharSequence("android.intent.extra.SUBJECT");
                } else {
                    subject = null;
                    text = null;
                }
                // The subject and text are joined with one space, so subject "Title" and text
                // "Body" give "Title Body". With only one of them that one is used, and with
                // neither the result is null.
                sharedText = subject != null
                        ? text != null ? subject + " " + text : subject.toString()
                        : text != null ? text.toString() : null;

                List images = new ArrayList();
                String video = null;
                String action = shareIntent.getAction();
                // SEND and SEND_MULTIPLE both read only the SHARE_STREAM_URIS list, so with that
                // extra absent no media is taken even when the stream extras are set.
                if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
                    ArrayList<String> shareMultipleUris = shareIntent.getStringArrayListExtra("SHARE_STREAM_URIS");
                    if (shareMultipleUris != null) {
                        for (String uriString : shareMultipleUris) {
                            String type = getContentResolver().getType(Uri.parse(uriString));
                            // A video URI replaces any earlier one, so of several videos only the
                            // last is kept. A URI whose type is unknown or is not video is added
                            // as an image.
                            if (type != null && vu8.z(type, "video/", false)) {
                                video = uriString;
                            } else {
                                images.add(uriString);
                            }
                        }
                    }
                } else if ("android.intent.action.VIEW".equals(action)) {
                    Uri uri = shareIntent.getData();
                    if (uri != null) {
                        String type = getContentResolver().getType(uri);
                        if (type != null && vu8.z(type, "video/", false)) {
                            video = uri.toString();
                        } else {
                            images.add(uri.toString());
                        }
                    }
                }
                sharedImageUris = images;
                sharedVideoUri = video;
                logger.debug("parseShareIntent: action[" + shareIntent.getAction() + "], hasText[" + (sharedText != null) + "],"
                        + " images[" + images.size() + "], video[" + (video != null) + "]");
                break;
            }
            case 1: {
                Intent restoreIntent = getIntent();
                // This is read a second time from the intent. It cannot be -1 here, because this
                // branch is reached only when the mode check found a key.
                long draftKey = restoreIntent.getLongExtra("RESTORE_DRAFT_KEY", -1L);
                CharSequence errorMessageExtra = restoreIntent.getCharSequenceExtra("ERROR_MESSAGE");
                String errorMessage;
                if (errorMessageExtra != null) {
                    errorMessage = errorMessageExtra.toString();
                } else {
                    errorMessage = null;
                }
                String accountIdString = restoreIntent.getStringExtra("ACCOUNT_ID");
                String instanceName = restoreIntent.getStringExtra("INSTANCE_NAME");
                AccountIdWIN restoreAccountId = null;
                // A restore needs both the account id and the instance name. A missing one, or a
                // pair that is empty, leaves the account null.
                if (accountIdString != null && instanceName != null) {
                    AccountIdWIN candidate = new AccountIdWIN(new AccountId(accountIdString), new InstanceName(instanceName));
                    if (!candidate.isEmpty()) {
                        restoreAccountId = candidate;
                    }
                }
                logger.debug("preparePublishErrorRestoreRequest: draftKey=" + draftKey + ", hasError="
                        + (errorMessage != null) + ", accountIdWIN=" + restoreAccountId);
                PublishRequest request = PublishRequestFactory.createDefault(PublishRequestFactory.INSTANCE, restoreAccountId, null, null, null, draftKey, errorMessage, 14);
                // A null request is only logged, so publishRequest stays null for the content set
                // up afterwards.
                if (request == null) {
                    String prefix = logger.getPrefix();
                    StaticLog.warn(prefix + StaticLog.callerInfo() + " : "
                            + "preparePublishErrorRestoreRequest: unsupported service type (accountIdWIN="
                            + restoreAccountId + ")");
                }
                publishRequest = request;
                break;
            }
            // These modes take nothing from the intent at this point.
            case 2:
            case 3:
                break;
            case 4: {
                Intent aliasIntent = getIntent();
                ComponentName component = aliasIntent.getComponent();
                serviceType = (ServiceType) legacyAliases.get(component != null ? component.getClassName() : null);
                String accountIdString = aliasIntent.getStringExtra("ACCOUNT_ID");
                String instanceName = aliasIntent.getStringExtra("INSTANCE_NAME");
                // Unlike the restore path, a missing instance name does not drop the account here.
                // Only a missing account id, or a pair that is empty, gives null.
                if (instanceName == null) {
                    instanceName = "";
                }
                AccountIdWIN aliasAccountId;
                if (accountIdString != null) {
                    aliasAccountId = new AccountIdWIN(new AccountId(accountIdString), new InstanceName(instanceName));
                    if (aliasAccountId.isEmpty()) {
                        aliasAccountId = null;
                    }
                } else {
                    aliasAccountId = null;
                }
                accountId = aliasAccountId;
                body = aliasIntent.getStringExtra("BODY");
                ComponentName aliasComponent = aliasIntent.getComponent();
                String componentName = aliasComponent != null ? aliasComponent.getClassName() : null;
                logger.debug("parseLegacyAliasIntent: component[" + componentName + "], serviceType[" + serviceType + "], accountIdWIN[" + accountId
                        + "], hasBody[" + (body != null) + "]");
                break;
            }
            // This returns before the content is set, so an unmatched ordinal leaves the activity
            // without UI.
            default:
                p2b.a();
                return;
        }
        // Only the cases that reach here get their content set, after the intent fields above have
        // been filled.
        om1.a(this, new dn1(-719203191, true, new ActivityCallbackLambda(this, (byte) 3)));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The subscriptions are null when onCreate did not get as far as subscribing, so each one
        // is checked before it is released.
        Unsubscriber primary = primarySubscription;
        if (primary != null) {
            primary.invoke();
        }
        Unsubscriber secondary = secondarySubscription;
        if (secondary != null) {
            secondary.invoke();
        }
    }

    public final AppServices getAppServices() {
        return (AppServices) appServices.getValue();
    }

    public final AppConfig getAppConfig() {
        return (AppConfig) appConfig.getValue();
    }

    public final Map getPublishTargets() {
        return (Map) publishTargets.getValue();
    }

    public final void startExternalPublishAndFinish(ServiceType targetServiceType, AccountIdWIN targetAccountId, String text) {
        PublishLauncher launcher = (PublishLauncher) ((Map) externalPublishers.getValue()).get(targetServiceType);
        // 外部投稿画面の起動中だけ現在のアクティビティを差し替える
        ek3 previousActivity = CurrentActivity.activity;
        // The previous activity is put back in finally, so a launcher that throws still restores
        // it.
        CurrentActivity.activity = this;
        boolean opened = false;
        try {
            if (launcher != null) {
                opened = ((ExternalPublishLauncher) launcher).launch(targetAccountId, text);
            }
        } finally {
            CurrentActivity.activity = previousActivity;
        }
        if (opened) {
            logger.debug("opened external publish screen (serviceType=" + targetServiceType + ")");
        } else {
            logger.debugLazy(new ServiceNoticeLambda(targetServiceType, this, (byte) 18));
        }
        // The activity finishes whether or not a launcher was found and the screen opened.
        finish();
    }

    public final void startCrossPostAndFinish(String accountIdWIN, String body, String shareContentUrisJson, String handoverMediasJson) {
        String str = "startCrossPostActivityAndFinish: accountIdWIN[" + accountIdWIN + "]";
        logger.debug(str);
        Intent intent = new Intent(this, CrossPostActivity.class);
        // The account string is parsed and then written back as JSON. With no account the extra is
        // left out entirely.
        if (accountIdWIN != null) {
            AccountIdWINCompanion companion = AccountIdWIN.Companion;
            AccountIdWIN parsedAccountId = AccountIdWINCompanion.parse(companion, accountIdWIN);
            pj4 json = pj4.d;
            intent.putExtra("ACCOUNT_ID_WIN", json.c((hn4) companion.serializer(), parsedAccountId));
        }
        // BODY is always put, even when it is null, while the two JSON extras are added only when
        // present.
        intent.putExtra("BODY", body);
        if (shareContentUrisJson != null) {
            intent.putExtra("SHARE_CONTENT_URIS_JSON", shareContentUrisJson);
        }
        if (handoverMediasJson != null) {
            intent.putExtra("HANDOVER_MEDIAS_JSON", handoverMediasJson);
        }
        startActivity(intent);
        finish();
    }
}
