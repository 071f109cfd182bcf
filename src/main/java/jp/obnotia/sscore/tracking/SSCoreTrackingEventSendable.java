package jp.obnotia.sscore.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.obnotia.sscore.http.SSCoreHttpRequest;

/**
 * Sends a tracking event (a beacon) to its URL.
 */
public interface SSCoreTrackingEventSendable {
    void sendEvent(@NonNull String eventUrl,
                   @NonNull SSCoreHttpRequest.Method method,
                   @Nullable SSCoreTrackingEventCompletionListener onCompletion);
}
