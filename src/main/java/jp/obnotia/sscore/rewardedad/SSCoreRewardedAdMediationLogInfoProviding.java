package jp.obnotia.sscore.rewardedad;

import java.util.List;

/**
 * What a mediation tells the cloud log about its network: versions, the network's ad ids and its
 * last error.
 */
public interface SSCoreRewardedAdMediationLogInfoProviding {
    String getAdNetworkVersion();

    String getAdapterVersion();

    List<String> getAdNetworkAdIdentifiers();

    String getAdNetworkErrorCode();

    String getAdNetworkErrorMessage();

    String getAdNetworkErrorMethodName();
}
