/*
 * Carries the four show callbacks from the mediation adapter into the engine as one value. The
 * fields are final, so a given instance always holds the same callbacks.
 */
package jp.obnotia.sscore.housevast.engine;

import jp.obnotia.sscore.housevast.HouseVASTError;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class HouseVASTShowHandlers {
    public final Function0<Unit> open;
    public final Function0<Unit> complete;
    /**
     * Takes a Boolean argument whose meaning is set by the engine that calls it; the adapter
     * forwards it unchanged to the host close callback.
     */
    public final Function1<? super Boolean, Unit> close;
    /**
     * Receives the engine's HouseVASTError; the mediation adapter's lambda converts it before it
     * reaches the host.
     */
    public final Function1<? super HouseVASTError, Unit> failure;

    public HouseVASTShowHandlers(Function0<Unit> open, Function0<Unit> complete, Function1<? super Boolean, Unit> close,
            Function1<? super HouseVASTError, Unit> failure) {
        this.open = open;
        this.complete = complete;
        this.close = close;
        this.failure = failure;
    }

    public final Function0<Unit> getOpen() {
        return open;
    }

    public final Function0<Unit> getComplete() {
        return complete;
    }

    public final Function1<? super Boolean, Unit> getClose() {
        return close;
    }

    public final Function1<? super HouseVASTError, Unit> getFailure() {
        return failure;
    }
}
