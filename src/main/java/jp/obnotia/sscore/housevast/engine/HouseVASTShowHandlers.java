package jp.obnotia.sscore.housevast.engine;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Holds the four show callbacks. Open and complete take no argument; close and failure take one.
 * The mediation wraps failure so it receives an SSCoreRewardedAdError.
 */
public final class HouseVASTShowHandlers {
    public final Function0 open;
    public final Function0 complete;
    public final Function1 close;
    public final Function1 failure;

    public HouseVASTShowHandlers(Function0 open, Function0 complete, Function1 close, Function1 failure) {
        this.open = open;
        this.complete = complete;
        this.close = close;
        this.failure = failure;
    }

    public final Function0 getOpen() {
        return open;
    }

    public final Function0 getComplete() {
        return complete;
    }

    public final Function1 getClose() {
        return close;
    }

    public final Function1 getFailure() {
        return failure;
    }
}
