/*
 * Extension functions that walk an XmlPullParser through an element's content and turn it into
 * attribute values, text or flat lists of VastExtensionElement. Every walking loop advances
 * through nextInsideElement, so a document that ends before the awaited end tag raises
 * XmlPullParserException. readFlatElementTree is the core: called on a start tag, it returns that
 * element followed by all its descendants in document order. It leaves the parser on the element's
 * end tag, which the callers' depth loops rely on.
 */
package jp.obnotia.sscore.vast.parser

import jp.obnotia.sscore.vast.model.VastExtensionElement
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * This is the deepest level readFlatElementTree records, with level 1 being the starting element.
 * An element at level 64 is kept, but its children and their subtrees are skipped.
 */
const val MAX_FLAT_ELEMENT_TREE_LEVEL = 64

/**
 * Calls [action] once for each direct child's start tag name until the
 * end tag named [name] is encountered.
 */
internal inline fun XmlPullParser.forEachChildElement(name: String, action: (String) -> Unit) {
    var next = nextInsideElement()
    // The walk stops at the first end tag with the given name at any depth. If the action leaves
    // the parser on the child's start tag, the walk continues into that child.
    while (next != XmlPullParser.END_TAG || this.name != name) {
        if (next == XmlPullParser.START_TAG) {
            val depth = this.depth
            action(this.name)
            while (this.depth > depth) {
                nextInsideElement()
            }
        }
        next = nextInsideElement()
    }
}

internal fun XmlPullParser.getAttributeOrEmpty(name: String): String =
    getAttributeValue(null, name) ?: ""

internal fun XmlPullParser.getIntAttribute(name: String): Int? =
    getAttributeValue(null, name)?.toIntOrNull()

internal fun XmlPullParser.getStringAttribute(name: String): String? =
    getAttributeValue(null, name)

/**
 * Advances to the next event, throwing at the end of the document.
 */
internal fun XmlPullParser.nextInsideElement(): Int {
    val next = next()
    if (next == XmlPullParser.END_DOCUMENT) {
        throw XmlPullParserException("Unexpected end of document inside an element", this, null)
    }
    return next
}

internal fun XmlPullParser.parseBooleanAttribute(name: String): Boolean? {
    val value = getAttributeValue(null, name)
    return when {
        "true".equals(value, ignoreCase = true) -> true
        "false".equals(value, ignoreCase = true) -> false
        else -> null
    }
}

/**
 * Flattens all descendant elements at every depth into a list.
 */
internal fun XmlPullParser.readFlatChildElementTrees(): List<VastExtensionElement> {
    val name = this.name
    val result = mutableListOf<VastExtensionElement>()
    var next = nextInsideElement()
    while (next != XmlPullParser.END_TAG || this.name != name) {
        if (next == XmlPullParser.START_TAG) {
            val depth = this.depth
            result += readFlatElementTree()
            while (this.depth > depth) {
                nextInsideElement()
            }
        }
        next = nextInsideElement()
    }
    return result
}

internal fun XmlPullParser.readFlatElementTree(
    level: Int = 1,
): List<VastExtensionElement> {
    val name = this.name
    val depth = this.depth
    val attributes = mutableMapOf<String, String>()
    for (i in 0 until attributeCount) {
        // Values are trimmed and blank ones dropped, so a missing key means the attribute was
        // absent or blank.
        val value = getAttributeValue(i)?.trim()
        if (!value.isNullOrEmpty()) attributes[getAttributeName(i)] = value
    }
    val textBuilder = StringBuilder()
    val result = mutableListOf<VastExtensionElement>()

    var next = nextInsideElement()
    // Direct text pieces around child elements are joined before trimming the ends, so <a> x <b/>
    // y </a> gives "x  y".
    while (next != XmlPullParser.END_TAG || this.depth != depth) {
        when (next) {
            XmlPullParser.START_TAG -> {
                if (level < MAX_FLAT_ELEMENT_TREE_LEVEL) {
                    result += readFlatElementTree(level + 1)
                } else {
                    // When the nesting exceeds the limit, skip the tag
                    // to avoid unbounded recursion.
                    val skipDepth = this.depth
                    next = nextInsideElement()
                    while (next != XmlPullParser.END_TAG || this.depth != skipDepth) {
                        next = nextInsideElement()
                    }
                }
            }
            XmlPullParser.TEXT, XmlPullParser.CDSECT -> if (this.depth == depth) {
                textBuilder.append(this.text)
            }
        }
        next = nextInsideElement()
    }

    val text = textBuilder.toString().trim().ifEmpty { null }
    return listOf(VastExtensionElement(name, attributes, text)) + result
}

/**
 * Concatenate all TEXT/CDSECT events until the end tag named [name].
 */
internal fun XmlPullParser.readText(name: String): String {
    val builder = StringBuilder()
    var next = nextInsideElement()
    while (next != XmlPullParser.END_TAG || this.name != name) {
        if (next == XmlPullParser.TEXT || next == XmlPullParser.CDSECT) {
            builder.append(text)
        }
        next = nextInsideElement()
    }
    // Unlike readFlatElementTree, this includes the text of nested elements, and an empty result
    // is "" rather than null.
    return builder.toString().trim()
}

internal fun trimmedNullIfEmpty(value: String?): String? =
    value?.trim()?.ifEmpty { null }
