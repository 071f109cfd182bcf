package jp.obnotia.sscore.tracking;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.type.Optional;

/**
 * Told whether a tracking event was sent: an empty error on success.
 */
public interface SSCoreTrackingEventCompletionListener {
    void onComplete(@NonNull Optional<Exception> error);
}
