/*
 * Declares the side effects that transition code returns as plain values for a caller to carry
 * out, so the transitions themselves stay free of I/O.
 */
package jp.obnotia.sscore.housevast.tracking

import jp.obnotia.sscore.housevast.SSCoreHouseVASTMeasurementEvent
import jp.obnotia.sscore.housevast.aggregate.HouseVASTTrackingEventType
import jp.obnotia.sscore.housevast.player.HouseVASTPlayerCommand

/** 遷移の純粋コードが戻す副作用を宣言するだけの値。 */
internal sealed interface HouseVASTEffect {

    data class Command(val command: HouseVASTPlayerCommand) : HouseVASTEffect

    /**
     * progressIndex is null for ordinary events; PROGRESS events carry the index into
     * plan.progressTrackings that fired.
     */
    data class Track(
        val event: HouseVASTTrackingEventType,
        val progressIndex: Int? = null,
    ) : HouseVASTEffect

    data class Measure(val event: SSCoreHouseVASTMeasurementEvent) : HouseVASTEffect

    data class Notify(val notification: HouseVASTNotification) : HouseVASTEffect

    data class MeasureStart(val durationSec: Double, val muted: Boolean) : HouseVASTEffect

    /** 測定の finish。 */
    object MeasureFinish : HouseVASTEffect

    object MeasureLoaded : HouseVASTEffect

    object VerificationNotExecuted : HouseVASTEffect
}
