package unnamed;

import jp.obnotia.sscore.rewardedad.RewardedAdMediationLoader;

import kotlin.jvm.functions.Function3;

/**
 * Merged lambda group of the rewarded ad loader: id 18 is the request timeout's task, which ends
 * the load with REQUEST_TIMEOUT.
 */
public final class zv3 implements Runnable {
    private final RewardedAdMediationLoader loader;
    private final Function3 completion;
    private final byte id;

    public zv3(RewardedAdMediationLoader loader, Function3 completion, byte id) {
        this.loader = loader;
        this.completion = completion;
        this.id = id;
    }

    @Override
    public void run() {
        if (id != 18) {
            throw new IllegalStateException("zv3 id " + id);
        }
        RewardedAdMediationLoader.handleRequestTimeout(loader, completion);
    }
}
