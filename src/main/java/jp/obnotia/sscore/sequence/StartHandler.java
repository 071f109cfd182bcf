package jp.obnotia.sscore.sequence;

import androidx.annotation.NonNull;

/**
 * The first step of a {@link Sequencer}.
 */
public interface StartHandler {
    void run(@NonNull Completable onComplete);
}
