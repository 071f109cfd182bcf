/*
 * Forwards a shared photo intent to CmpPublishActivity. The action, extras, data and MIME type,
 * plus whatever IntentCopier.copy transfers, go onto a new intent that is launched for a result
 * through the launcher registered in the constructor.
 */
package com.fennoria.android_main.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.tortafen.cmp.CmpPublishActivity;

public final class IntentAccepterForPhoto extends ComponentActivity {
    public final ActivityResultLauncher activityLauncher;

    public IntentAccepterForPhoto() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        // Registered in the constructor because result launchers must be registered before the
        // activity is started.
        this.activityLauncher = registerForActivityResult(contract, new ResultCallback(this, (byte) 20));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppLog.si("start");
        // A non-null saved state means the activity is being recreated, and forwarding again would
        // open a second publish screen, so it returns at once.
        if (bundle != null) {
            AppLog.si("Activityの復帰なので処理不要");
            return;
        }
        Intent intent = new Intent(this, CmpPublishActivity.class);
        intent.setAction(getIntent().getAction());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setDataAndType(getIntent().getData(), getIntent().getType());
        IntentCopier.copy(getIntent(), intent);
        this.activityLauncher.launch(intent, null);
    }
}
