/*
 * Success-or-failure wrapper whose failure side always carries a HouseVASTError.
 */
package jp.obnotia.sscore.housevast

sealed interface HouseVASTResult<out T> {
    data class Success<T>(val value: T) : HouseVASTResult<T>
    data class Failure(val error: HouseVASTError) : HouseVASTResult<Nothing>
}
