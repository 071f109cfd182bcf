package com.fennoria.android_main.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tortafen.cmp.CmpActivity;
import com.tortafen.cmp.CmpPublishActivity;

import unnamed.AccountKey;
import unnamed.AccountProvider;
import unnamed.IntentBuilder;
import unnamed.JsonCodec;
import unnamed.LaunchRequest;
import unnamed.Logger;
import unnamed.PaneBuilder;
import unnamed.PaneMapper;
import unnamed.PaneType;
import unnamed.PendingLaunch;
import unnamed.ResultBaseActivity;
import unnamed.SearchRequest;
import unnamed.ShortcutServiceFactory;
import unnamed.TabKind;
import unnamed.bh4;
import unnamed.hn4;
import unnamed.hs4;
import unnamed.i4d;
import unnamed.xw4;
import unnamed.zz2;

public final class IntentAcceptorForAppShortcuts extends ResultBaseActivity {
    public final hs4 lazyAccountProvider;
    public final hs4 lazyIntentBuilder;
    public final Logger logger;

    public IntentAcceptorForAppShortcuts() {
        ShortcutServiceFactory sf = new ShortcutServiceFactory(this, (byte) 0);
        this.lazyAccountProvider = i4d.u(xw4.SYNCHRONIZED, sf);
        ShortcutServiceFactory sf2 = new ShortcutServiceFactory(this, (byte) 1);
        this.lazyIntentBuilder = i4d.u(xw4.SYNCHRONIZED, sf2);
        this.logger = new Logger("");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        logger.info("start");
        Uri data = getIntent().getData();
        // URIs are compared as whole strings, so a query part or trailing slash does not match.
        String path = data == null ? null : data.toString();
        Intent intent;
        // The tweet shortcut is turned into a toot URI with source "widget". The original action
        // and extras are not carried over.
        if (bh4.b(path, "fennoria://tweet")) {
            intent = new Intent(this, CmpPublishActivity.class);
            intent.setData(Uri.parse("fennoria://toot"));
            intent.putExtra("source", "widget");
            startActivity(intent);
            finish();
            return;
        }
        Uri uri = getIntent().getData();
        if (bh4.b(uri == null ? null : uri.toString(), "fennoria://search")) {
            hs4 ap = this.lazyAccountProvider;
            AccountKey accountKey = ((AccountProvider) ap.getValue()).getCurrentAccount();
            // The pane type comes from the current account's type, so the search pane matches that
            // account's service.
            PaneType paneType = PaneMapper.map(((AccountProvider) ap.getValue()).getCurrentAccountType()).paneType;
            logger.info("検索ショートカット: paneType[" + paneType + "], accountIdWIN[" + accountKey + "]");
            PaneBuilder paneTypeBuilder = new PaneBuilder(paneType);
            Object obj = SearchRequest.Companion;
            TabKind kind = TabKind.ANY_ONE_TAB;
            String paneData = paneTypeBuilder.build();
            SearchRequest searchRequest = new SearchRequest(kind, null, null, 0L, accountKey, null, null, paneData, false, 64382);
            String requestJson = JsonCodec.DEFAULT.encodeToString((hn4) SearchRequest.Companion.serializer(), searchRequest);
            zz2 emptyList = zz2.a;
            // The search request travels as JSON in PendingLaunch, with an empty tab list, to the
            // main screen.
            PendingLaunch.request = new LaunchRequest(emptyList, accountKey, null, requestJson, 12);
            Intent intent2 = ((IntentBuilder) this.lazyIntentBuilder.getValue()).build(this);
            startActivity(intent2);
            finish();
            return;
        }
        Uri uri2 = getIntent().getData();
        if (bh4.b(uri2 == null ? null : uri2.toString(), "fennoria://toot")) {
            intent = new Intent(this, CmpPublishActivity.class);
        } else {
            intent = new Intent(this, CmpActivity.class);
        }
        // Action, data and extras are copied unchanged for both remaining targets.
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
