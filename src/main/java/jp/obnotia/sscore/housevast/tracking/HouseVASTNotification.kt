/*
 * Lifecycle signals the pure transitions hand to the orchestrator; Close carries whether the ad
 * was clicked.
 */
package jp.obnotia.sscore.housevast.tracking

/** 遷移の純粋コードがオーケストレータに渡すライフサイクル通知。 */
internal sealed interface HouseVASTNotification {

    data class Close(val adClicked: Boolean) : HouseVASTNotification

    object Open : HouseVASTNotification

    object Complete : HouseVASTNotification
}
