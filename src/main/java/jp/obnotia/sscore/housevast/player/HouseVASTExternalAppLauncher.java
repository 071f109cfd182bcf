/*
 * Opens a click-through URL outside the app. The string overload parses the URL into a landing
 * page, and the page overload then takes one of two paths. An intent-scheme URI is rebuilt into an
 * Intent from its scheme, action and category, and falls back to its store URI when nothing
 * handles it. Any other URI is opened with ACTION_VIEW and falls back to the page's custom-scheme
 * fallback URL. Every failure surfaces as NotLaunchException; launchIntent converts lookup and
 * permission failures into it.
 */
package jp.obnotia.sscore.housevast.player;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

/**
 * 広告のランディングページを外部アプリで開きます。
 */
public final class HouseVASTExternalAppLauncher {
    public static final HouseVASTExternalAppLauncher INSTANCE = new HouseVASTExternalAppLauncher();
    
    public static final class NotLaunchException extends Exception {
        public NotLaunchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public final void startApp(Context context, String clickThroughUrl) throws NotLaunchException {
        HouseVASTLandingPage page;
        try {
            page = HouseVASTLandingPage.Companion.create(clickThroughUrl);
        } catch(HouseVASTLandingPage.CanNotInstantiateException e) {
            // A parse failure is rethrown with the original exception as its cause, unlike the
            // launch failures below, which carry none.
            throw new NotLaunchException("Can not parse the url.", e);
        }
        this.startApp(context, page);
    }
    public final void startApp(Context context, HouseVASTLandingPage page)  throws NotLaunchException {
        HouseVASTLandingPage.IntentSchemeUri intentSchemeUri = page.intentSchemeUri();
        if (intentSchemeUri != null) {
            String scheme = intentSchemeUri.getScheme();
            // A missing scheme becomes an empty string so the support check always receives a
            // value; whether an empty scheme passes depends on isSupportedCustomScheme.
            if (scheme == null) {
                scheme = "";
            }
            boolean isSupportedCustomScheme = HouseVASTLandingPage.Companion.isSupportedCustomScheme(scheme);
            if (!isSupportedCustomScheme) {
                throw new NotLaunchException("Can't open this intent scheme.", null);
            }

            // Lowercased with the root locale so the result does not depend on the device
            // language; e.g. "MyApp" becomes "myapp", and the URI becomes "myapp:" followed by the
            // scheme-specific part.
            String lowerCasedScheme = scheme.toLowerCase(Locale.ROOT);

            String schemeSpecificPart = intentSchemeUri.schemeSpecificPart();
            Uri uri = Uri.parse(lowerCasedScheme + ":" + schemeSpecificPart);

            Intent intent = new Intent(intentSchemeUri.getAction(), uri);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String intentSchemeUriCategory = intentSchemeUri.getCategory();
            // A category that is empty is skipped, the same as a null one.
            if (intentSchemeUriCategory != null && intentSchemeUriCategory.length() != 0) {
                intent.addCategory(intentSchemeUri.getCategory());
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30 the rebuilt intent may only go to a non-browser handler, so a
                    // browser cannot take it; when no such handler exists the launch throws and
                    // the store fallback runs.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                }
                launchIntent(context, intent);
            } catch(NotLaunchException e) {
                Uri uriForStore = intentSchemeUri.playStoreUri();
                if (uriForStore == null) {
                    // Without a store URI the original failure is rethrown; a failure of the store
                    // launch itself is not caught and propagates.
                    throw e;
                }
                Intent intentForStore = new Intent(Intent.ACTION_VIEW, uriForStore);
                intentForStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    intentForStore.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                }
                launchIntent(context, intentForStore);
            }
        } else {
            Uri uri = page.toUri();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_DEFAULT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                launchIntent(context, intent);
                return;
            } catch(NotLaunchException e) {
                // Reached only when the direct view intent fails. With no fallback URL the first
                // failure is rethrown; otherwise the fallback is opened as a browsable view
                // intent, and its own failure propagates.
                String customSchemeFallbackUrl = page.fallbackUrlIfCustomScheme();
                if (customSchemeFallbackUrl == null) {
                    throw e;
                }

                Uri uriFallback = Uri.parse(customSchemeFallbackUrl);
                Intent intentFallback = new Intent(Intent.ACTION_VIEW, uriFallback).addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent(context, intentFallback);
            }
        }
    }
    public static void launchIntent(Context context, Intent intent) throws NotLaunchException {
        // From API 30 the activity is started directly with FLAG_ACTIVITY_REQUIRE_DEFAULT, so an
        // intent that would need a chooser fails instead, and failure is detected through the
        // thrown exception. Older versions resolve the activity first and throw when none is
        // found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT);
            try {
                context.startActivity(intent);
                return;
            } catch(ActivityNotFoundException e) {
                throw new NotLaunchException("An activity not found that can open this URL.", null);
            } catch(SecurityException e) {
                throw new NotLaunchException("Not allowed to open this URL.", null);
            }
        }
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        if (componentName == null) {
            throw new NotLaunchException("An activity not resolved that can open this URL.", null);
        }
        try {
            context.startActivity(intent);
            return;
        } catch(ActivityNotFoundException e) {
            throw new NotLaunchException("An activity not found that can open this URL.", null);
        } catch(SecurityException e) {
            throw new NotLaunchException("Not allowed to open this URL.", null);
        }
    }
}
