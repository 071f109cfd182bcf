/*
 * Turns an adapter class name and a result into a mediation object.
 */
package jp.obnotia.sscore.rewardedad;

public interface SSCoreRewardedAdAdapterFactory {
    SSCoreRewardedAdMediation makeMediation(String adapterClassName, SSCoreRewardedAdResult result);
}
