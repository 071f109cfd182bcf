/*
 * Entry activity that decides from the launching intent how a post is being started: a restored
 * failed draft, a legacy component alias, a deep link from a widget or shortcut, or a plain share.
 * onCreate applies the theme, subscribes to two app event streams and picks a PublishMode. It then
 * copies the intent data that mode needs into the public fields and hands the screen to a Compose
 * content lambda. The two start methods forward the chosen target to an external publish screen or
 * to CrossPostActivity, and each finishes this activity afterwards. The subscriptions taken in
 * onCreate are released in onDestroy.
 */
package com.tortafen.cmp;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.AccountIdWIN;
import com.fennoria.domain.InstanceName;
import com.fennoria.domain.ServiceType;
import com.fennoria.publish_cross.CrossPostActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.MyLogger;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.serialization.json.Json;
import com.fennoria.AppConfig;
import com.fennoria.android_main.ui.AppLog;
import com.fennoria.ThemeHelper;
import com.fennoria.ThemeStyle;

/**
 * CMP 世界用の共有・ショートカット入口。
 */
public final class CmpPublishActivity extends ComponentActivity {

    /**
     * Maps fully qualified legacy activity class names to the service each one posts to. It
     * decides both the LegacyAlias mode and the serviceType field for that mode.
     */
    public static final Map LegacyAliasServiceTypes;
    public String sharedText;
    public String sharedVideoUri;
    public PublishRequest publishRequest;
    public ServiceType serviceType;
    public AccountIdWIN accountId;
    public String body;
    public boolean resolveInProgress;
    /**
     * Function returned by the primary event subscription, invoked in onDestroy. It stays null if
     * onCreate never reached the subscribe call.
     */
    public Function0 primarySubscription;
    public Function0 secondarySubscription;
    public final Lazy themeHelper;
    public final Lazy appConfig;
    public final MyLogger logger;
    public final Lazy publishTargets;
    public final Lazy externalPublishers;
    /**
     * Starts as Share and is overwritten in onCreate once the launch intent has been classified.
     */
    public PublishMode publishMode;
    /**
     * Starts as an immutable empty list. It is replaced only when the share branch parses the
     * intent.
     */
    public List sharedImageUris;
    public final ActivityResultLauncher activityResultLauncher;
    public final Lazy publishDependencies;
    public final PublishHelper publishHelper;
    /**
     * Snapshot-backed counter starting at 0, readable from Compose state.
     */
    public final MutableIntState mediaChanges;

    static {
        ServiceType mastodon = ServiceType.Mastodon;
        ServiceType misskey = ServiceType.Misskey;
        ServiceType bluesky = ServiceType.Bluesky;
        ServiceType taittsuu = ServiceType.Taittsuu;
        // The map has no null key, so an intent with no component never matches an entry.
        LegacyAliasServiceTypes = MapsKt.mapOf(new Pair("com.fennoria.publish_mst.MastodonPublishActivity", mastodon), new Pair("com.fennoria.publish_mst.TootComposeActivity", mastodon), new Pair("com.fennoria.compose_mst.TootComposeActivity", mastodon), new Pair("com.fennoria.publish_mky.MisskeyPublishActivity", misskey), new Pair("com.fennoria.publish_mky.NoteComposeActivity", misskey), new Pair("com.fennoria.compose_mky.NoteComposeActivity", misskey), new Pair("com.fennoria.publish_bsky.BlueskyPublishActivity", bluesky), new Pair("com.fennoria.publish_bsky.BlueskyPostComposeActivity", bluesky), new Pair("com.fennoria.compose_bsky.BlueskyPostComposeActivity", bluesky), new Pair("com.fennoria.publish_taittsuu.TaittsuuPublishActivity", taittsuu), new Pair("com.fennoria.publish_taittsuu.TaiitsuComposeActivity", taittsuu),
                // The timeline's compose screen for a Twitter account
                new Pair("com.fennoria.compose_tw.TweetComposeActivity", ServiceType.Twitter));
    }

    public CmpPublishActivity() {
        ActivityInjectLambda helperInit = new ActivityInjectLambda(this, (byte) 0);
        LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
        themeHelper = LazyKt.lazy(mode, helperInit);
        appConfig = LazyKt.lazy(mode, new ActivityInjectLambda(this, (byte) 1));
        logger = new MyLogger("[CmpPublish]: ");
        ActivitySupplierLambda targetsInit = new ActivitySupplierLambda(this, (byte) 6);
        publishTargets = LazyKt.lazy(targetsInit);
        ActivitySupplierLambda publishersInit = new ActivitySupplierLambda(this, (byte) 7);
        externalPublishers = LazyKt.lazy(publishersInit);
        publishMode = PublishMode.Share;
        sharedImageUris = Collections.emptyList();
        ActivityResultContracts.StartActivityForResult resultHandler = new ActivityResultContracts.StartActivityForResult();
        // The result launcher is registered during construction, because AndroidX only allows
        // registerForActivityResult before the activity reaches STARTED.
        activityResultLauncher = registerForActivityResult(resultHandler, new ActivityResultLambda(this, (byte) 19));
        publishDependencies = LazyKt.lazy(mode, new ActivityInjectLambda(this, (byte) 6));
        // Reading publishDependencies here forces that lazy value at construction time, so
        // PublishHelper is built with real dependencies instead of a deferred holder.
        publishHelper = new PublishHelper(this, logger, (PublishDependencies) publishDependencies.getValue());
        mediaChanges = SnapshotIntStateKt.mutableIntStateOf(0);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The return value is ignored; the call only forces the lazy config to initialize before
        // the global log and identity values below are set.
        getAppConfig();
        LogSettings.fileName = "log_search.txt";
        AppIdentity.name = "FennoRiaResearch";
        ThemeHelper helper = (ThemeHelper) themeHelper.getValue();
        helper.attach(this, logger);
        ((ThemeHelper) themeHelper.getValue()).applyTheme(this, ThemeStyle.NoToolbar);
        EdgeToEdge.enable(this);
        super.onCreate(bundle);
        ActivityRegistry.register(this);
        ActivityWatcher.watch(this);
        // Both subscriptions must be kept so that onDestroy can invoke them; they are overwritten
        // on every onCreate.
        primarySubscription = AppEvents.primary.subscribe(new ActivityEventLambda(this, (byte) 1));
        secondarySubscription = AppEvents.secondary.subscribe(new ActivityCallbackLambda(this, (byte) 2));

        // 起動インテントから投稿モードを判定する
        Intent intent = getIntent();
        // -1 is the sentinel for "no draft key". Any other value, including 0, selects
        // ErrorRestore ahead of every other check.
        long restoreDraftKey = intent.getLongExtra("RESTORE_DRAFT_KEY", -1L);
        Map legacyAliases = LegacyAliasServiceTypes;
        PublishMode mode;
        if (restoreDraftKey != -1L) {
            mode = PublishMode.ErrorRestore;
        } else {
            ComponentName component = intent.getComponent();
            // Checked second, so a legacy alias carrying a draft key is still treated as an error
            // restore.
            if (legacyAliases.containsKey(component != null ? component.getClassName() : null)) {
                mode = PublishMode.LegacyAlias;
            } else {
                Uri data = intent.getData();
                // Only an exact match of the data URI string selects Widget or Shortcut; anything
                // else, including no data, falls back to Share.
                if (Objects.equals(data != null ? data.toString() : null, "fennoria://toot")) {
                    if (Objects.equals(intent.getStringExtra("source"), "widget")) {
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
        logger.dd("publishMode[" + mode + "]");

        // The branch is chosen by ordinal: 0 reads share extras, 1 reads restore extras, 4 reads
        // legacy-alias extras, and 2 and 3 read nothing.
        int ordinal = publishMode.ordinal();
        switch (ordinal) {
            case 0: {
                Intent shareIntent = getIntent();
                Bundle extras = shareIntent.getExtras();
                CharSequence text;
                CharSequence subject;
                if (extras != null) {
                    text = extras.getCharSequence(Intent.EXTRA_TEXT);
                    subject = extras.getCharSequence(Intent.EXTRA_SUBJECT);
                } else {
                    subject = null;
                    text = null;
                }
                // When both are present the subject comes first, joined by one space, so subject
                // "Title" and text "Body" give "Title Body". When only one is present it is used
                // alone, and when neither is present the result is null.
                sharedText = subject != null
                        ? text != null ? subject + " " + text : subject.toString()
                        : text != null ? text.toString() : null;

                List images = new ArrayList();
                String video = null;
                String action = shareIntent.getAction();
                // Both SEND and SEND_MULTIPLE read the same string-list extra; the standard
                // EXTRA_STREAM is not read here.
                if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<String> shareMultipleUris = shareIntent.getStringArrayListExtra("SHARE_STREAM_URIS");
                    if (shareMultipleUris != null) {
                        for (String uriString : shareMultipleUris) {
                            String type = getContentResolver().getType(Uri.parse(uriString));
                            // A URI whose MIME type is unknown goes to images. Each video URI
                            // overwrites the previous one, so only the last video in the list is
                            // kept.
                            if (type != null && type.startsWith("video/")) {
                                video = uriString;
                            } else {
                                images.add(uriString);
                            }
                        }
                    }
                } else if (Intent.ACTION_VIEW.equals(action)) {
                    Uri uri = shareIntent.getData();
                    if (uri != null) {
                        String type = getContentResolver().getType(uri);
                        if (type != null && type.startsWith("video/")) {
                            video = uri.toString();
                        } else {
                            images.add(uri.toString());
                        }
                    }
                }
                sharedImageUris = images;
                sharedVideoUri = video;
                logger.dd("parseShareIntent: action[" + shareIntent.getAction() + "], hasText[" + (sharedText != null) + "],"
                        + " images[" + images.size() + "], video[" + (video != null) + "]");
                break;
            }
            case 1: {
                Intent restoreIntent = getIntent();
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
                // An account is built only when both ID and instance name are present; a candidate
                // that reports itself empty is dropped and restore continues with no account.
                if (accountIdString != null && instanceName != null) {
                    AccountIdWIN candidate = new AccountIdWIN(new AccountId(accountIdString), new InstanceName(instanceName));
                    if (!candidate.isEmpty()) {
                        restoreAccountId = candidate;
                    }
                }
                logger.dd("preparePublishErrorRestoreRequest: draftKey=" + draftKey + ", hasError="
                        + (errorMessage != null) + ", accountIdWIN=" + restoreAccountId);
                // A null result is logged as an unsupported service type but is still stored, so
                // publishRequest can be null after a restore.
                PublishRequest request = PublishRequestFactory.createDefault(restoreAccountId, null, draftKey, errorMessage);
                if (request == null) {
                    String prefix = logger.getPrefix();
                    MyLog.ww(prefix + AppLog.getCallerTag() + " : "
                            + "preparePublishErrorRestoreRequest: unsupported service type (accountIdWIN="
                            + restoreAccountId + ")");
                }
                publishRequest = request;
                break;
            }
            case 2:
            case 3:
                break;
            case 4: {
                Intent aliasIntent = getIntent();
                ComponentName component = aliasIntent.getComponent();
                serviceType = (ServiceType) legacyAliases.get(component != null ? component.getClassName() : null);
                String accountIdString = aliasIntent.getStringExtra("ACCOUNT_ID");
                String instanceName = aliasIntent.getStringExtra("INSTANCE_NAME");
                // Unlike the restore branch, a missing instance name does not block building the
                // account; it is replaced with an empty name, and the isEmpty check below may
                // still discard the result.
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
                logger.dd("parseLegacyAliasIntent: component[" + componentName + "], serviceType[" + serviceType + "], accountIdWIN[" + accountId
                        + "], hasBody[" + (body != null) + "]");
                break;
            }
            default:
                // Only reached if PublishMode gains a constant with an ordinal not handled above.
                throw new NoWhenBranchMatchedException();
        }
        // Installs the Compose UI only after every field used by the chosen mode has been filled.
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(-719203191, true, new ActivityCallbackLambda(this, (byte) 3)));
    }

    @Override
    public final void onDestroy() {
        // Each subscription is released by invoking the function returned from subscribe; the null
        // checks cover a destroy that happens before onCreate assigned them.
        super.onDestroy();
        Function0 primary = primarySubscription;
        if (primary != null) {
            primary.invoke();
        }
        Function0 secondary = secondarySubscription;
        if (secondary != null) {
            secondary.invoke();
        }
    }

    public final AppConfig getAppConfig() {
        return (AppConfig) appConfig.getValue();
    }

    public final Map getPublishTargets() {
        return (Map) publishTargets.getValue();
    }

    /**
     * Looks up the launcher for the service and runs it, then always finishes this activity, even
     * when no launcher exists or the launch reports failure.
     */
    public final void startExternalPublishAndFinish(ServiceType targetServiceType, AccountIdWIN targetAccountId, String text) {
        PublishLauncher launcher = (PublishLauncher) ((Map) externalPublishers.getValue()).get(targetServiceType);
        // 外部投稿画面の起動中だけ現在のアクティビティを差し替える
        android.app.Activity previousActivity = CurrentActivity.activity;
        // CurrentActivity.activity points at this activity only while the launcher runs. The
        // finally block restores the previous value even if launch throws.
        CurrentActivity.activity = this;
        boolean opened = false;
        try {
            if (launcher != null) {
                opened = launcher.launch(targetAccountId, text);
            }
        } finally {
            CurrentActivity.activity = previousActivity;
        }
        if (opened) {
            logger.dd("opened external publish screen (serviceType=" + targetServiceType + ")");
        } else {
            // When launch fails or no launcher is found, a lazily built message is logged instead
            // of the success line.
            logger.dd(new ServiceNoticeLambda(targetServiceType, this, (byte) 18));
        }
        finish();
    }

    /**
     * The account argument is an encoded string that is parsed and re-encoded as JSON for
     * CrossPostActivity. The media arguments are passed through unchanged, and only when they are
     * not null.
     */
    public final void startCrossPostAndFinish(String accountIdWIN, String body, String shareContentUrisJson, String handoverMediasJson) {
        logger.dd("startCrossPostActivityAndFinish: accountIdWIN[" + accountIdWIN + "]");
        Intent intent = new Intent(this, CrossPostActivity.class);
        if (accountIdWIN != null) {
            AccountIdWIN parsedAccountId = AccountIdWIN.parse(accountIdWIN);
            intent.putExtra("ACCOUNT_ID_WIN", Json.Default.encodeToString(AccountIdWIN.Companion.serializer(), parsedAccountId));
        }
        // BODY is always put, even when body is null.
        intent.putExtra("BODY", body);
        if (shareContentUrisJson != null) {
            intent.putExtra("SHARE_CONTENT_URIS_JSON", shareContentUrisJson);
        }
        if (handoverMediasJson != null) {
            intent.putExtra("HANDOVER_MEDIAS_JSON", handoverMediasJson);
        }
        startActivity(intent);
        // Finishing right after startActivity hands the task over to the cross-post screen.
        finish();
    }
}
