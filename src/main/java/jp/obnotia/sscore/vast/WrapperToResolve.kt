package jp.obnotia.sscore.vast

import jp.obnotia.sscore.vast.model.Wrapper

/**
 * Wrapper解決対象を表す。
 */
internal data class WrapperToResolve(
  val adIndex: Int,
  val wrapper: Wrapper,
  val url: String,
  val visitedKey: String
)
