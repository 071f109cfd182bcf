package unnamed;

import jp.obnotia.sscore.rewardedad.RewardedAdMediationLoader;
import jp.obnotia.sscore.rewardedad.SSCoreRewardedAdMediation;

import kotlin.jvm.functions.Function1;

/**
 * Merged lambda group of the rewarded ad loader: id 12 is a mediation timeout's task, which ends
 * that mediation's load with MEDIATION_TIMEOUT.
 */
public final class av implements Runnable {
    private final SSCoreRewardedAdMediation mediation;
    private final RewardedAdMediationLoader loader;
    private final Function1 handle;
    private final byte id;

    public av(SSCoreRewardedAdMediation mediation, RewardedAdMediationLoader loader, Function1 handle, byte id) {
        this.mediation = mediation;
        this.loader = loader;
        this.handle = handle;
        this.id = id;
    }

    @Override
    public void run() {
        if (id != 12) {
            throw new IllegalStateException("av id " + id);
        }
        RewardedAdMediationLoader.handleMediationTimeout(mediation, loader, handle);
    }
}
