package jp.obnotia.sscore.sequence;

import androidx.annotation.NonNull;

/**
 * A step of a {@link Sequencer} run after a failure, with its error.
 */
public interface CatchHandler {
    void run(@NonNull Throwable error, @NonNull Completable onComplete);
}
