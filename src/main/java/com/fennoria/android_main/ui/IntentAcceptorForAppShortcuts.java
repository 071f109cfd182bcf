package com.fennoria.android_main.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import com.fennoria.auth_api.AccountProvider;
import com.fennoria.domain.AccountIdWIN;
import com.fennoria.domain.PaneType;
import com.fennoria.shared_api.ActivityProvider;
import com.tortafen.cmp.CmpActivity;
import com.tortafen.cmp.CmpPublishActivity;
import java.util.Collections;
import java.util.Objects;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlinx.serialization.json.Json;
import com.tortafen.cmp.LaunchRequest;
import com.fennoria.Logger;
import com.tortafen.cmp.PendingLaunch;

public final class IntentAcceptorForAppShortcuts extends ComponentActivity {
    public final Lazy lazyAccountProvider;
    public final Lazy lazyIntentBuilder;
    public final Logger logger;

    public IntentAcceptorForAppShortcuts() {
        this.lazyAccountProvider = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new ShortcutServiceFactory(this, (byte) 0));
        this.lazyIntentBuilder = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new ShortcutServiceFactory(this, (byte) 1));
        this.logger = new Logger("");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        logger.info("start");
        Uri data = getIntent().getData();
        // The comparison is exact, so a trailing slash or a query string sends the URI to the
        // CmpActivity path.
        String path = data == null ? null : data.toString();
        Intent intent;
        if (Objects.equals(path, "fennoria://tweet")) {
            intent = new Intent(this, CmpPublishActivity.class);
            // The tweet shortcut is mapped onto the toot URI with a widget source, so it opens the
            // same blank composer as the widget.
            intent.setData(Uri.parse("fennoria://toot"));
            intent.putExtra("source", "widget");
            startActivity(intent);
            finish();
            return;
        }
        Uri uri = getIntent().getData();
        if (Objects.equals(uri == null ? null : uri.toString(), "fennoria://search")) {
            AccountIdWIN accountKey = ((AccountProvider) this.lazyAccountProvider.getValue()).getCurrentAccount();
            // The pane type is derived from the current account's type through PaneMapper, and the
            // pane is built with no arguments.
            PaneType paneType = PaneMapper.map(((AccountProvider) this.lazyAccountProvider.getValue()).getCurrentAccountType()).paneType;
            logger.info("検索ショートカット: paneType[" + paneType + "], accountIdWIN[" + accountKey + "]");
            PaneBuilder paneTypeBuilder = new PaneBuilder(paneType);
            TabKind kind = TabKind.ANY_ONE_TAB;
            String paneData = paneTypeBuilder.build();
            SearchRequest searchRequest = new SearchRequest(kind, null, null, 0L, accountKey, null, null, paneData, false);
            String requestJson = Json.Default.encodeToString(SearchRequest.Companion.serializer(), searchRequest);
            // The search request is JSON inside a LaunchRequest with no tab ids, stored in the
            // static field before the main activity starts.
            PendingLaunch.request = new LaunchRequest(Collections.emptyList(), accountKey, null, requestJson);
            startActivity(((ActivityProvider) this.lazyIntentBuilder.getValue()).createMainActivityIntent(this));
            finish();
            return;
        }
        Uri dataUri = getIntent().getData();
        if (Objects.equals(dataUri == null ? null : dataUri.toString(), "fennoria://toot")) {
            intent = new Intent(this, CmpPublishActivity.class);
        } else {
            // Everything that is not the toot URI, including a null one, goes to CmpActivity with
            // the data forwarded as it is.
            intent = new Intent(this, CmpActivity.class);
        }
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }
}
