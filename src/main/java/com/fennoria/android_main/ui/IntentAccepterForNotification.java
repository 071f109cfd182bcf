/*
 * Activity with no screen of its own that turns a notification tap into a launch. It reads
 * NOTIFICATION_TYPE, builds the target from the intent extras, hands it over through the static
 * PendingLaunch fields, starts the main activity intent from the lazily resolved ActivityProvider,
 * and then finishes. Types 1 and 2 open a pane, 3 selects an account, 201 opens tabs and 202
 * delegates to PaneOpener. Any other value, including the 0 used when there is no intent, only
 * logs a warning.
 */
package com.fennoria.android_main.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.AccountIdWIN;
import com.fennoria.domain.InstanceName;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.TabId;
import com.fennoria.shared_api.ActivityProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import com.tortafen.cmp.LaunchRequest;
import com.fennoria.Logger;
import com.tortafen.cmp.PendingLaunch;


public final class IntentAccepterForNotification extends ComponentActivity {
    public final Logger logger;
    public final Lazy lazyIntentBuilder;

    public IntentAccepterForNotification() {
        this.lazyIntentBuilder = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new IntentBuilderFactory(this, (byte) 3));
        this.logger = new Logger("IntentAccepterForNotification");
    }

    /**
     * Missing extras get fallbacks: an absent ACCOUNT_ID becomes "-1", and an absent
     * ACCOUNT_INSTANCE_NAME becomes the default instance name. Cases 201 and 202 repeat this logic
     * inline.
     */
    public static final AccountIdWIN parseAccountFromIntent(Intent intent) {
        String idExtra = intent.getStringExtra("ACCOUNT_ID");
        AccountId accountId = new AccountId(idExtra == null ? "-1" : idExtra);
        String instanceExtra = intent.getStringExtra("ACCOUNT_INSTANCE_NAME");
        String instanceName = instanceExtra != null ? instanceExtra : InstanceName.Default.getValue();
        return new AccountIdWIN(accountId, new InstanceName(instanceName));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // A null intent yields type 0, which lands in the warning branch, so the branches that
        // read extras are not reached with a null intent.
        int notificationType = intent != null ? intent.getIntExtra("NOTIFICATION_TYPE", 0) : 0;
        logger.record(new EventFactory(notificationType, (byte) 1));
        // Shared empty tab list for the pane and account launches, which carry no tab ids.
        List emptyList = Collections.emptyList();
        switch (notificationType) {
            case 1:
                String paneKey = intent.getStringExtra("PANE_TYPE");
                // Without a pane type, type 1 still opens the main screen plainly, while type 2
                // below only warns and opens nothing.
                if (paneKey != null) {
                    AccountIdWIN accountKey = parseAccountFromIntent(intent);
                    PaneType paneType = PaneType.fromKey(paneKey);
                    logger.record(new PaneEventFactory(paneType, accountKey, (byte) 0));
                    // The request is stored in the static field before startActivity is called, so
                    // it is already in place when the main activity launch is issued.
                    PendingLaunch.request = new LaunchRequest(emptyList, accountKey, paneType, null);
                    startActivity(((ActivityProvider) this.lazyIntentBuilder.getValue()).createMainActivityIntent(this));
                } else {
                    if (DebugMode.isEnabled()) {
                        String logTag = logger.getTag();
                        LogWriter.write(logTag, AppLog.getCallerTag(), " : タブ種別がないので通常起動");
                    }
                    startActivity(((ActivityProvider) this.lazyIntentBuilder.getValue()).createMainActivityIntent(this));
                }
                break;
            case 2:
                String paneKey2 = intent.getStringExtra("PANE_TYPE");
                if (paneKey2 != null) {
                    AccountIdWIN accountKey2 = parseAccountFromIntent(intent);
                    PaneType paneType2 = PaneType.fromKey(paneKey2);
                    logger.record(new PaneEventFactory(paneType2, accountKey2, (byte) 1));
                    PendingLaunch.request = new LaunchRequest(emptyList, accountKey2, paneType2, null);
                    startActivity(((ActivityProvider) this.lazyIntentBuilder.getValue()).createMainActivityIntent(this));
                } else {
                    logger.warn("invalid pane type (null)");
                }
                break;
            case 3:
                AccountIdWIN accountKey3 = parseAccountFromIntent(intent);
                logger.record(new ComponentFactory(accountKey3, (byte) 5));
                // Only the account is handed over; no LaunchRequest is written for this type.
                PendingLaunch.account = accountKey3;
                startActivity(((ActivityProvider) this.lazyIntentBuilder.getValue()).createMainActivityIntent(this));
                break;
            default:
                // Values outside 1 to 3 are split further here, and 201 and 202 are the only ones
                // handled.
                switch (notificationType) {
                    case 201:
                        String[] ids = intent.getStringArrayExtra("TAB_IDS");
                        if (ids != null) {
                            String idExtra = intent.getStringExtra("ACCOUNT_ID");
                            AccountId accountId = new AccountId(idExtra != null ? idExtra : "-1");
                            String instanceExtra = intent.getStringExtra("ACCOUNT_INSTANCE_NAME");
                            String instanceName = instanceExtra != null ? instanceExtra : InstanceName.Default.getValue();
                            InstanceName instance = new InstanceName(instanceName);
                            ArrayList idsAsId = new ArrayList(ids.length);
                            for (String idStr : ids) {
                                // Each entry must be a decimal long string, so "42" becomes
                                // TabId(42); Long.parseLong throws on anything else.
                                TabId tabId = new TabId(Long.parseLong(idStr));
                                idsAsId.add(tabId);
                            }
                            TabId[] tabIds = (TabId[]) idsAsId.toArray(new TabId[0]);
                            logger.record(new AccountEventFactory(tabIds, accountId, (byte) 6));
                            AccountIdWIN accountKey4 = new AccountIdWIN(accountId, instance);
                            // The tab ids go into the request in TAB_IDS array order, with no pane
                            // type.
                            List tabIdList = Arrays.asList(tabIds);
                            PendingLaunch.request = new LaunchRequest(tabIdList, accountKey4, null, null);
                            startActivity(((ActivityProvider) this.lazyIntentBuilder.getValue()).createMainActivityIntent(this));
                            break;
                        } else {
                            logger.warn("invalid tab ids (null)");
                            break;
                        }
                    case 202:
                        String idExtra2 = intent.getStringExtra("ACCOUNT_ID");
                        AccountId accountId2 = new AccountId(idExtra2 != null ? idExtra2 : "-1");
                        String instanceExtra2 = intent.getStringExtra("ACCOUNT_INSTANCE_NAME");
                        String instanceName2 = instanceExtra2 != null ? instanceExtra2 : InstanceName.Default.getValue();
                        InstanceName instance2 = new InstanceName(instanceName2);
                        logger.record(new AccountEventFactory(accountId2, instance2, (byte) 7));
                        AccountIdWIN accountKeyId = new AccountIdWIN(accountId2, instance2);
                        // Unlike the other types, opening is delegated to PaneOpener instead of
                        // writing a LaunchRequest here.
                        PaneOpener paneOpener = new PaneOpener(logger, this);
                        paneOpener.open(accountKeyId, emptyList);
                        break;
                    default:
                        logger.warn("type不正[" + notificationType + "]");
                        break;
                }
        }
        // Reached after every branch, including the warning ones, so the activity closes whatever
        // the type.
        finish();
    }
}
