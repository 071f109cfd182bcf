package jp.obnotia.sscore.rewardedad

import android.content.Context

/** The SDK's own adapters by network name; a name with none gets no mediation, and the waterfall goes on. */
class SSCoreRewardedAdDefaultAdapterFactory(private val context: Context) : SSCoreRewardedAdAdapterFactory {
    override fun makeMediation(adapterClassName: String, result: SSCoreRewardedAdResult): SSCoreRewardedAdMediation? = null
}
