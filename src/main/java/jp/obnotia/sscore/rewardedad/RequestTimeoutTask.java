/*
 * A Runnable that hands its loader and completion to the loader's static request-timeout handler
 * when it runs. Any id other than 18 throws IllegalStateException, and the handler is not called.
 */
package jp.obnotia.sscore.rewardedad;

import kotlin.jvm.functions.Function3;

/**
 * The rewarded ad loader's request timeout task (id 18), which ends the load with
 * REQUEST_TIMEOUT.
 */
public final class RequestTimeoutTask implements Runnable {
    private final RewardedAdMediationLoader loader;
    private final Function3 completion;
    /**
     * Checked only in run().
     */
    private final byte id;

    public RequestTimeoutTask(RewardedAdMediationLoader loader, Function3 completion, byte id) {
        this.loader = loader;
        this.completion = completion;
        this.id = id;
    }

    @Override
    public void run() {
        if (id != 18) {
            throw new IllegalStateException("RequestTimeoutTask id " + id);
        }
        RewardedAdMediationLoader.handleRequestTimeout(loader, completion);
    }
}
