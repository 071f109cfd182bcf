package jp.obnotia.sscore.device;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import jp.obnotia.sscore.type.Result;

public abstract class SSCoreAppInfoProvidable {
    /**
     * Bridges the listener form to a Future by handing future::complete as the listener. The future is
     * returned at once, before the subclass has necessarily produced a result.
     */
    public Future<Result<SSCoreAppInfo, AppInfoException>> provideAppInfo() {
        CompletableFuture<Result<SSCoreAppInfo, AppInfoException>> future = new CompletableFuture();
        this.provideAppInfo(future::complete);
        return future;
    }

    /**
     * Implementations report a success or an AppInfoException through the listener rather than by
     * throwing.
     */
    public abstract void provideAppInfo(OnAppInfoProvidedListener listener);

    public static interface OnAppInfoProvidedListener {
        void onAppInfoProvided(Result<SSCoreAppInfo, AppInfoException> result);
    }

    public static final class AppInfoException
            extends Exception {
        public AppInfoException(String message) {
            super(message);
        }
    }
}
