package com.fennoria.android_main.ui;

import android.content.Intent;
import android.os.Bundle;

import com.tortafen.cmp.CmpPublishActivity;

import unnamed.ActivityLauncher;
import unnamed.AppLog;
import unnamed.IntentCopier;
import unnamed.ResultBaseActivity;
import unnamed.ResultCallback;
import unnamed.ResultContract;

/**
 * Forwards a shared photo intent to CmpPublishActivity through the launcher registered in the
 * constructor.
 */
public final class IntentAccepterForPhoto extends ResultBaseActivity {
    public final ActivityLauncher activityLauncher;

    public IntentAccepterForPhoto() {
        ResultContract contract = new ResultContract((byte) 7);
        ResultCallback cb = new ResultCallback(this, (byte) 20);
        this.activityLauncher = registerLauncher(cb, contract);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppLog.si("start");
        // A non-null bundle means the activity was recreated. The forward already happened on
        // first creation, so repeating it would open the publish screen a second time.
        if (bundle != null) {
            AppLog.si("Activityの復帰なので処理不要");
            return;
        }
        Intent intent = new Intent(this, CmpPublishActivity.class);
        // Action, extras, data and type are copied explicitly. IntentCopier.copy then runs on the
        // same pair.
        intent.setAction(getIntent().getAction());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setDataAndType(getIntent().getData(), getIntent().getType());
        Intent intent2 = getIntent();
        intent2.getClass();
        IntentCopier.copy(intent2, intent);
        this.activityLauncher.launch(intent, null);
    }
}
