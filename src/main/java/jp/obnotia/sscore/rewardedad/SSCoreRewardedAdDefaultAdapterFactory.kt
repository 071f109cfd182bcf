package jp.obnotia.sscore.rewardedad

import android.content.Context
import jp.obnotia.sscore.housevast.SSCoreHouseVASTAdParameters
import jp.obnotia.sscore.housevast.SSCoreHouseVASTConfiguration
import jp.obnotia.sscore.housevast.SSCoreHouseVASTRewardedMediation

/**
 * The SDK's own adapters by network name: the house VAST mediation for the SDK's VAST results
 * ("VAMP"). A name with none gets no mediation, and the waterfall goes on to the next result.
 */
class SSCoreRewardedAdDefaultAdapterFactory(private val context: Context, private val houseVAST: SSCoreHouseVASTConfiguration) :
    SSCoreRewardedAdAdapterFactory {
    override fun makeMediation(adapterClassName: String, result: SSCoreRewardedAdResult): SSCoreRewardedAdMediation? =
        when (adapterClassName) {
            "VAMP" -> SSCoreHouseVASTRewardedMediation(context, houseVAST, SSCoreHouseVASTAdParameters.from(result))
            else -> null
        }
}
