package jp.obnotia.sscore.rewardedad

/** The network name of each adapter class that the SDK has; another class goes by its own name. */
object SSCoreAdNetworkNames {
    private val names = mapOf("jp.obnotia.sscore.housevast.SSCoreHouseVASTRewardedMediation" to "VAMP")

    @JvmStatic
    fun getAdNetworkName(className: String): String = names[className] ?: className
}
