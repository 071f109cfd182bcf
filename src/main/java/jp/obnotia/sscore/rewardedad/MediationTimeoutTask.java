/*
 * A Runnable that hands its mediation, loader and handle to the loader's static mediation-timeout
 * handler when it runs. The id is checked first: any value other than 12 throws
 * IllegalStateException, and the handler is not called.
 */
package jp.obnotia.sscore.rewardedad;

import kotlin.jvm.functions.Function1;

/**
 * The rewarded ad loader's mediation timeout task (id 12), which ends that mediation's load with
 * MEDIATION_TIMEOUT.
 */
public final class MediationTimeoutTask implements Runnable {
    private final SSCoreRewardedAdMediation mediation;
    private final RewardedAdMediationLoader loader;
    private final Function1 handle;
    /**
     * Fixed at construction and checked only in run().
     */
    private final byte id;

    public MediationTimeoutTask(SSCoreRewardedAdMediation mediation, RewardedAdMediationLoader loader, Function1 handle, byte id) {
        this.mediation = mediation;
        this.loader = loader;
        this.handle = handle;
        this.id = id;
    }

    @Override
    public void run() {
        if (id != 12) {
            throw new IllegalStateException("MediationTimeoutTask id " + id);
        }
        RewardedAdMediationLoader.handleMediationTimeout(mediation, loader, handle);
    }
}
