/*
 * Fetches VAST XML bytes over HTTP and reports them through a listener, plus a suspending entry
 * that wraps that listener path. The callback version builds a 60-second GET request and sends it
 * on a new client. The response handler turns a body into success, and a missing body or HTTP
 * failure into a network-error VastParserException, then cancels the client.
 */
package jp.obnotia.sscore.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

import jp.obnotia.sscore.http.SSCoreHttp;
import jp.obnotia.sscore.http.SSCoreHttpClient;
import jp.obnotia.sscore.http.SSCoreHttpRequest;
import jp.obnotia.sscore.http.SSCoreHttpResponse;
import jp.obnotia.sscore.logger.SSCoreLogger;
import jp.obnotia.sscore.type.Result;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * HTTP 経由で VAST XML データを読み込む責務を持つクラスです。
 */
public final class VastLoader implements VastLoadable {

    @Override
    public void loadData(@NonNull URL url, @NonNull OnVastLoadListener onLoaded) {
        SSCoreHttpRequest request;
        try {
            // HTTP 設定
            request = new SSCoreHttpRequest.Builder(url.toString())
                    .withMethod(SSCoreHttpRequest.Method.GET)
                    .withReadTimeout(SSCoreHttpRequest.Timeout.inSeconds(60))
                    .build();
        } catch (Throwable e) {
            // A request that cannot be built is reported through the listener instead of being
            // thrown, so the caller still gets a callback.
            onLoaded.onVastLoaded(Result.failure(VastParserException.Companion.networkError(e)));
            return;
        }

        // 非同期ロード
        SSCoreHttpClient client = SSCoreHttp.newClient();

        // The lambda passes this same client along so the handler can cancel it once the response
        // has been handled.
        client.request(request, result -> handleClientResponse(onLoaded, this, client, result));
    }

    public static void handleClientResponse(@NonNull OnVastLoadListener onLoaded, VastLoader vastLoader, SSCoreHttpClient client, @NonNull Result result) {
        try {
            // A successful result must carry an SSCoreHttpResponse in data; forced() throws if it
            // is empty, and the finally block still cancels the client.
            if (result.isSuccess()) {
                ((SSCoreHttpResponse) result.data.forced()).readData()
                        .ifPresentOrElse(data -> notifySuccess(onLoaded, data),
                                () -> notifyNoData(onLoaded));
            } else {
                onLoaded.onVastLoaded(Result.failure(VastParserException.Companion.networkError((Throwable) result.error.forced())));
            }
        } finally {
            // 応答の処理後は常にクライアントを解放する
            cancelClient(client);
        }
    }

    public static void cancelClient(SSCoreHttpClient client) {
        try {
            client.cancelAll();
        } catch (Throwable e) {
            SSCoreLogger.DEFAULT.warn("HttpClient cleanup failed (non-critical): " + e.getMessage());
        }
    }

    @Nullable
    @Override
    public Object loadData(@NonNull String urlString, @NonNull Continuation continuation) {
        // Wraps the intercepted continuation so the listener can resume it later;
        // initCancellability must run before getResult.
        var cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellable.initCancellability();
        URL url;
        try {
            url = new URL(urlString);
        } catch (Throwable e) {
            cancellable.resumeWith(ResultKt.createFailure(e));
            // Resuming before getResult makes getResult rethrow the URL error at once instead of
            // suspending.
            return cancellable.getResult();
        }

        OnVastLoadListener onLoaded = new OnVastLoadListener() {
            @Override
            public void onVastLoaded(@NonNull Result<byte[], VastParserException> result) {
                if (result.isSuccess()) {
                    cancellable.resumeWith(result.data.forced());
                } else {
                    cancellable.resumeWith(ResultKt.createFailure(result.error.forced()));
                }
            }
        };

        loadData(url, onLoaded);
        // The handler does nothing, so cancelling the coroutine does not stop the HTTP call
        // already started.
        cancellable.invokeOnCancellation(CancelHandler.INSTANCE);
        return cancellable.getResult();
    }

    public static void notifySuccess(@NonNull OnVastLoadListener onLoaded, @NonNull byte[] data) {
        onLoaded.onVastLoaded(Result.success(data));
    }

    public static void notifyNoData(@NonNull OnVastLoadListener onLoaded) {
        // An empty body becomes a network error whose message reads "Network error: Exception".
        onLoaded.onVastLoaded(Result.failure(VastParserException.Companion.networkError(new Exception("No data received"))));
    }
}
