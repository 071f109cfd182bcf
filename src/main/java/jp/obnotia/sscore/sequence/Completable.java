package jp.obnotia.sscore.sequence;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.type.Result;

/**
 * Ends a step of a {@link Sequencer}: a success passes its data to the next then handler, a
 * failure goes to the next catch handler.
 */
public interface Completable {
    void onComplete(@NonNull Result<Object, Throwable> result);
}
