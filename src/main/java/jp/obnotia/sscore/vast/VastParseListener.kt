/*
 * A callback that receives one VAST parse outcome: the parsed Vast or a VastParserException.
 */
package jp.obnotia.sscore.vast

import jp.obnotia.sscore.type.Result
import jp.obnotia.sscore.vast.model.Vast

fun interface VastParseListener {
    fun onVastParsed(result: Result<Vast, VastParserException>)
}
