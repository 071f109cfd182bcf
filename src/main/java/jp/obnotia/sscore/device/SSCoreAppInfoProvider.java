/*
 * Builds an SSCoreAppInfo for the wrapped context's own package from package manager data and
 * reports it to a listener as a success or failure Result. provideAppInfo does no lookup itself;
 * it posts a MainThreadDelivery to the main looper. deliverAppInfo does the lookup synchronously.
 * The base class's future form passes future::complete as the listener.
 */
package jp.obnotia.sscore.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

public final class SSCoreAppInfoProvider
        extends SSCoreAppInfoProvidable {
    public final Optional<Context> optionalContext;

    public SSCoreAppInfoProvider(Context context) {
        this.optionalContext = Optional.of(context);
    }

    /**
     * Every path checks the listener for null, so a null listener drops the result. A missing
     * context or an unknown package name gives a failure before any SSCoreAppInfo is built.
     */
    public final void deliverAppInfo(OnAppInfoProvidedListener listener) {
        if (this.optionalContext.isEmpty()) {
            if (listener != null) {
                listener.onAppInfoProvided(Result.failure(new AppInfoException("The AppInfo instance isn't created because the context is null.")));
            }
            return;
        }
        Context context = this.optionalContext.forced();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (listener != null) {
                listener.onAppInfoProvided(Result.failure(new AppInfoException(e.toString())));
            }
            return;
        }

        SSCoreAppInfo result = new SSCoreAppInfo(
                Optional.of(context.getPackageName()).orElse(""),
                pm.getApplicationLabel(context.getApplicationInfo()).toString(),
                Optional.of(pi.versionName).orElse(""),
                pi.versionCode
        );
        if (listener != null) {
            listener.onAppInfoProvided(Result.success(result));
        }
    }

    @Override
    public final void provideAppInfo(OnAppInfoProvidedListener listener) {
        // Handler.post enqueues the runnable, so it runs on the main thread after this call
        // returns, even when this is called on the main thread.
        new Handler(Looper.getMainLooper()).post(new MainThreadDelivery(this, listener, (byte) 21));
    }
}
