package jp.obnotia.sscore.vast.parser

import org.xmlpull.v1.XmlPullParser

/**
 * Reads one element, from its start tag through its matching end tag.
 */
interface Parser<T> {
    fun parse(parser: XmlPullParser): T
}
