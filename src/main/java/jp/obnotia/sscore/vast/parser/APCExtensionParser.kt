/*
 * Reads an APC `<Extension>` element into an APCExtension. It keeps every descendant element in a
 * flat list and picks out end cards, a landing page URL, a decoded link text and one end credit
 * image resource. The parser must sit on the `<Extension>` start tag. Each loop turn hands one
 * child to readFlatElementTree, which consumes that child's whole subtree, and the loop stops on
 * `</Extension>`.
 */
package jp.obnotia.sscore.vast.parser

import java.net.URLDecoder
import jp.obnotia.sscore.vast.model.APCExtension
import jp.obnotia.sscore.vast.model.EndCard
import jp.obnotia.sscore.vast.model.VastExtensionElement
import org.xmlpull.v1.XmlPullParser

/**
 * Parser for the APC VAST `<Extension>` element.
 */
class APCExtensionParser : Parser<APCExtension> {

    fun parse(parser: XmlPullParser, service: String?, adnw: String?): APCExtension {
        val endCards = ArrayList<EndCard>()
        val elements = ArrayList<VastExtensionElement>()
        var lpUrl: String? = null
        // Each Parsed flag is set on the first matching tag even when its text is null, so a blank
        // first tag still blocks later duplicates.
        var lpUrlParsed = false
        var linktext: String? = null
        var linktextParsed = false
        var endCardResource: EndCard? = null
        var endCardResourceParsed = false

        var eventType = parser.nextInsideElement()
        while (!(eventType == XmlPullParser.END_TAG && parser.name == "Extension")) {
            if (eventType == XmlPullParser.START_TAG) {
                val startDepth = parser.depth
                val tag = parser.name
                val tree = parser.readFlatElementTree()
                val element = tree.first()
                elements.addAll(tree)
                val typeAttribute = element.attributes["type"]
                // element.text comes from readFlatElementTree, so it is already trimmed and is
                // null when blank.
                val trimmed: String? = element.text

                // Only the first LPURL, end credit image and link text are taken.
                when (tag) {
                    "EndCard" -> endCards.add(element.toEndCard())
                    "Resource" -> if (typeAttribute == "end_credit_image" && !endCardResourceParsed) {
                        if (trimmed != null) endCardResource = element.toEndCard()
                        endCardResourceParsed = true
                    }
                    "LPURL" -> if (!lpUrlParsed) {
                        lpUrl = trimmed
                        lpUrlParsed = true
                    }
                    "Interaction" -> if (typeAttribute == "linktext" && !linktextParsed) {
                        // Percent escapes and plus signs are decoded as UTF-8, so "Buy%20now"
                        // becomes "Buy now". A malformed escape such as "%zz" makes decode throw,
                        // and the raw text is kept.
                        linktext = trimmed?.let { raw ->
                            runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
                        }
                        linktextParsed = true
                    }
                }

                // readFlatElementTree stops on the child's end tag, which has the same depth as
                // its start tag, so this loop advances only if the parser was left deeper.
                while (parser.depth > startDepth) {
                    parser.nextInsideElement()
                }
            }
            eventType = parser.nextInsideElement()
        }

        return APCExtension(
            endCards = endCards,
            lpUrl = lpUrl,
            linkText = linktext,
            resourceEndCard = endCardResource,
            service = service,
            adnw = adnw,
            elements = elements,
        )
    }

    override fun parse(parser: XmlPullParser): APCExtension = parse(parser, null, null)
}
