package jp.obnotia.sscore.sequence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

/**
 * A utility class that aids in writing sequential completion handlers by unrolling their nested
 * callbacks (e.g. to eliminate the so-called "callback hell").
 */
public final class Sequencer {
    /**
     * Steps are consumed front to back by dispatch, and each one is removed as it is reached. A
     * chain therefore runs once; calling run again finds only the steps not yet consumed.
     */
    public final ArrayList<Step> steps = new ArrayList<>();

    /**
     * Starts a new sequential chain of completion handler callbacks.
     *
     * @param start The handler to be run to start this chain of callbacks.
     */
    public Sequencer(@NonNull StartHandler start) {
        // The start handler is stored as an ordinary then step at index 0. This way run() always
        // invokes it first, and the empty success data it receives is ignored.
        Step startStep = new Step();
        startStep.thenHandler = (previousData, onComplete) -> start(start, previousData, onComplete);
        this.steps.add(startStep);
    }

    /**
     * Adds {@link CatchHandler error handler} to this chain of callbacks.
     *
     * @param errorHandler A closure which should be invoked if the previous handler returned an
     *                     error.
     * @return This {@link Sequencer} instance.
     */
    @NonNull
    public Sequencer catchError(@NonNull CatchHandler errorHandler) {
        Step step = new Step();
        step.catchHandler = errorHandler;
        this.steps.add(step);
        return this;
    }

    /**
     * Finishes this chain of callbacks.
     *
     * @param onComplete A {@link Completable} that will be run after the last closure runs.
     */
    public void run(@Nullable Completable onComplete) {
        dispatch(Result.success(), onComplete);
    }

    /**
     * Adds {@link ThenHandler then handler} to this chain of callbacks.
     * <p>
     * The next closure will either be invoked after this closure finishes successfully
     * (i.e. calls {@link Completable#onComplete(Result) onComplete(Result.success(...))}),
     * or after the first succeeded {@link #catchError(CatchHandler) error handler} registered after
     * this closure.
     *
     * @param handler The subsequent closure.
     * @return This {@link Sequencer} instance.
     */
    @NonNull
    public Sequencer then(@NonNull ThenHandler handler) {
        Step step = new Step();
        step.thenHandler = handler;
        this.steps.add(step);
        return this;
    }

    public static void start(@NonNull StartHandler start,
                             Optional previousData,
                             @Nullable Completable onComplete) {
        start.run(onComplete);
    }

    public final void dispatchReversed(@Nullable Completable onComplete,
                                       Result result) {
        dispatch(result, onComplete);
    }

    /**
     * Routes a result to the next matching step. Success skips catch steps up to the next then
     * step, and failure skips then steps up to the next catch step. With
     * then(A).catchError(C).then(B): if A succeeds, C is skipped and B runs. If A fails, C runs,
     * and if C then succeeds, B runs. When no matching step remains, onComplete receives the
     * result unchanged.
     */
    public final void dispatch(@NonNull Result result,
                               @Nullable Completable onComplete) {
        if (result.isSuccess()) {
            Step step = nextThenStep();
            if (step != null) {
                assert step.thenHandler != null;
                // Each handler's completion re-enters dispatch. Handlers that complete
                // synchronously therefore deepen the call stack by one level per step.
                Completable innerOnComplete =
                        innerResult -> continueWith(onComplete, innerResult);
                step.thenHandler.run(result.data, innerOnComplete);
            } else if (onComplete != null) {
                onComplete.onComplete(result);
            }
        } else {
            Step step = nextCatchStep();
            if (step != null) {
                assert step.catchHandler != null;
                // A catch handler's result is routed the same way, so a failure reported by it
                // looks for a further catch step.
                Completable innerOnComplete =
                        innerResult -> dispatchReversed(onComplete, innerResult);
                step.catchHandler.run((Throwable) result.error.forced(), innerOnComplete);
            } else if (onComplete != null) {
                onComplete.onComplete(result);
            }
        }
    }

    public final void continueWith(@Nullable Completable onComplete, Result result) {
        dispatch(result, onComplete);
    }

    /**
     * Removes and discards catch steps until a then step is found. Returns null once the list is
     * empty.
     */
    public final Step nextThenStep() {
        if (this.steps.isEmpty()) {
            return null;
        }

        Step step = this.steps.remove(0);
        if (step.catchHandler != null) {
            return nextThenStep();
        }

        return step;
    }

    /**
     * Removes and discards then steps, including the start step if it has not run, until a catch
     * step is found. Returns null once the list is empty.
     */
    public final Step nextCatchStep() {
        if (this.steps.isEmpty()) {
            return null;
        }

        Step step = this.steps.remove(0);
        if (step.catchHandler != null) {
            return step;
        }

        return nextCatchStep();
    }

    public static final class Step {
        @Nullable
        public ThenHandler thenHandler;

        @Nullable
        public CatchHandler catchHandler;
    }
}
