package jp.obnotia.sscore.sequence;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.type.Optional;

/**
 * A step of a {@link Sequencer} run after a success, with the data that success carried.
 */
public interface ThenHandler {
    void run(@NonNull Optional previousData, @NonNull Completable onComplete);
}
