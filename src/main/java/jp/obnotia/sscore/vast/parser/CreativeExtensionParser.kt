/*
 * Builds a CreativeExtension from a `<CreativeExtension>` element. Its attributes are read first,
 * while the parser still sits on the start tag, so parse must be called there before any advance.
 * The loop then reads each child as a flat element tree and stores every element. It takes CTA
 * button text only from the first child of each name and ends on `</CreativeExtension>`.
 */
package jp.obnotia.sscore.vast.parser

import jp.obnotia.sscore.vast.model.CreativeExtension
import jp.obnotia.sscore.vast.model.VastExtensionElement
import org.xmlpull.v1.XmlPullParser

/**
 * Parser for `<CreativeExtension>` elements.
 */
class CreativeExtensionParser : Parser<CreativeExtension> {

    override fun parse(parser: XmlPullParser): CreativeExtension {
        val typeValue = parser.getStringAttribute("type")
        // h_size wins, and hSize is tried only when h_size is absent or blank: h_size=" " with
        // hSize="300" yields "300".
        val hSize = trimmedNullIfEmpty(parser.getStringAttribute("h_size"))
            ?: trimmedNullIfEmpty(parser.getStringAttribute("hSize"))
        val onPlaying = parser.getStringAttribute("on_playing")
        // The value is trimmed and compared case-insensitively. Any other value maps to null,
        // while onPlaying keeps the original.
        val onPlayingBool = when (onPlaying?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }

        val ctaButtonXmls = ArrayList<VastExtensionElement>()
        var ctaButtonText: String? = null
        var ctaButtonTextExtra: String? = null
        // CTA text is taken from the first occurrence of each tag name only.
        val seenTags = mutableSetOf<String>()

        var eventType = parser.nextInsideElement()
        while (!(eventType == XmlPullParser.END_TAG && parser.name == "CreativeExtension")) {
            if (eventType == XmlPullParser.START_TAG) {
                val startDepth = parser.depth
                val tag = parser.name

                // seenTags records every child name, not just the CTA tags. If the first
                // CtaButtonText has no text, ctaButtonText stays null and a later one is still
                // ignored, though its elements are kept.
                val isNewTag = seenTags.add(tag)

                val tree = parser.readFlatElementTree()
                ctaButtonXmls.addAll(tree)

                if (isNewTag) {
                    when (tag) {
                        "CtaButtonText" -> {
                            ctaButtonText = tree.first().text
                        }
                        "CtaButtonTextExtra" -> {
                            ctaButtonTextExtra = tree.first().text
                        }
                    }
                }

                while (parser.depth > startDepth) {
                    parser.nextInsideElement()
                }
            }
            eventType = parser.nextInsideElement()
        }

        return CreativeExtension(
            type = typeValue,
            hSize = hSize,
            isOnPlaying = onPlayingBool,
            ctaButtonText = ctaButtonText,
            ctaButtonTextExtra = ctaButtonTextExtra,
            onPlaying = onPlaying,
            elements = ctaButtonXmls,
        )
    }
}
