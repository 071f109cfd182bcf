package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.SSCoreVASTBeaconEvent
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingEventType

/** Whether the VAST already names a beacon, so that its sender would send it twice. */
internal object HouseVASTBeaconDedup {
    fun isDefined(url: String?, kind: SSCoreVASTBeaconEvent, state: HouseVASTTrackingState?): Boolean {
        val resolved = url?.let(HouseVASTTrackingState::resolve) ?: return false
        return state?.resolvedUrls?.get(HouseVASTTrackingEventType.valueOf(kind.name))?.contains(resolved) == true
    }
}
