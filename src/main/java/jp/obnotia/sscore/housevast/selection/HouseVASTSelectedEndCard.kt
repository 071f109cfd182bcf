/*
 * Pairs an optional end-card image with an optional web view URL.
 */
package jp.obnotia.sscore.housevast.selection

internal data class HouseVASTSelectedEndCard(
    val image: HouseVASTEndCardSource.Image?,
    val webViewURL: String?,
)
