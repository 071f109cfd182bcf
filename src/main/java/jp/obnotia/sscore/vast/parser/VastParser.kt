/*
 * Turns a VAST XML string into the Vast model by recursive descent. parse(String) finds the root
 * start tag, then each private reader handles one element and builds its model part from the
 * bottom up. Every reader is called with the shared pull parser on its element's start tag. It
 * reads that element's attributes first, then walks its children through forEachChildElement under
 * the element's own name, so the readers nest in the same order as the XML. Repeated single-valued
 * children overwrite earlier ones and list children accumulate, while extension contents go to
 * separate parsers on the same pull parser.
 */
package jp.obnotia.sscore.vast.parser

import android.util.Xml
import java.io.StringReader
import jp.obnotia.sscore.vast.VastParserException
import jp.obnotia.sscore.vast.model.Ad
import jp.obnotia.sscore.vast.model.AdSystem
import jp.obnotia.sscore.vast.model.AdVerifications
import jp.obnotia.sscore.vast.model.Creative
import jp.obnotia.sscore.vast.model.CreativeExtension
import jp.obnotia.sscore.vast.model.CreativeExtensions
import jp.obnotia.sscore.vast.model.Creatives
import jp.obnotia.sscore.vast.model.EndCard
import jp.obnotia.sscore.vast.model.ErrorTracking
import jp.obnotia.sscore.vast.model.Extension
import jp.obnotia.sscore.vast.model.Extensions
import jp.obnotia.sscore.vast.model.Icon
import jp.obnotia.sscore.vast.model.IconClicks
import jp.obnotia.sscore.vast.model.Icons
import jp.obnotia.sscore.vast.model.Impression
import jp.obnotia.sscore.vast.model.InLine
import jp.obnotia.sscore.vast.model.Linear
import jp.obnotia.sscore.vast.model.MediaFile
import jp.obnotia.sscore.vast.model.StaticResource
import jp.obnotia.sscore.vast.model.TrackingEvent
import jp.obnotia.sscore.vast.model.Vast
import jp.obnotia.sscore.vast.model.VastCompanion
import jp.obnotia.sscore.vast.model.VastCompanionAds
import jp.obnotia.sscore.vast.model.VastExtensionElement
import jp.obnotia.sscore.vast.model.VerificationExtension
import jp.obnotia.sscore.vast.model.Wrapper
import org.xmlpull.v1.XmlPullParser

/**
 * Parser for one `<VAST>` document. A Wrapper's VASTAdTagURI is read but not fetched here.
 */
object VastParser : Parser<Vast> {

    /**
     * Malformed XML gives a parse error, a document whose root is not `<VAST>` noVastFound, and a
     * Wrapper without a VASTAdTagURI missingVASTAdTagURI.
     */
    fun parse(xml: String): Vast {
        // A blank string fails at once as invalidXmlString, before any pull parser is made.
        if (xml.isBlank()) throw VastParserException.invalidXmlString()
        try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            var event = parser.next()
            // Skips every event before the first start tag; an input with no element at all stops
            // on END_DOCUMENT.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = parser.next()
            // Both an element-free input and a root other than VAST, such as a lone Ad element,
            // give noVastFound here.
            if (event != XmlPullParser.START_TAG || parser.name != "VAST") throw VastParserException.noVastFound()
            // The parser now sits on the VAST start tag, which every element reader below expects
            // of its caller.
            return parse(parser)
        } catch (e: VastParserException) {
            // This catch must stay before the generic one, so exceptions raised on purpose, such
            // as noVastFound or missingVASTAdTagURI, reach the caller unchanged instead of being
            // wrapped as parseError.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an XmlPullParserException from malformed markup, is
            // wrapped as parseError.
            throw VastParserException.parseError(e)
        }
    }

    override fun parse(parser: XmlPullParser): Vast {
        // Attributes can only be read while the parser is on the start tag, so each reader takes
        // them before walking the children; ad, adBody, creative, linear, trackingEvents, icon,
        // staticResource and extension keep the same order.
        val version = parser.getAttributeOrEmpty("version")
        val ads = ArrayList<Ad>()
        // Ads keep document order; children other than Ad add nothing to the result.
        parser.forEachChildElement("VAST") { if (it == "Ad") ads += ad(parser) }
        return Vast(version, ads)
    }

    private fun ad(parser: XmlPullParser): Ad {
        var ad = Ad(parser.getStringAttribute("id"), parser.getIntAttribute("sequence"))
        // Both bodies copy onto the same Ad, so an Ad holding an InLine and a Wrapper ends with
        // both set, and a second InLine replaces the first.
        parser.forEachChildElement("Ad") { tag ->
            if (tag == "InLine" || tag == "Wrapper") ad = adBody(parser, tag, ad)
        }
        return ad
    }

    private fun adBody(parser: XmlPullParser, name: String, ad: Ad): Ad {
        var adSystem: AdSystem? = null
        // Collects the plain-text children by tag; a repeated tag keeps its last text.
        val texts = HashMap<String, String>()
        val impressions = ArrayList<Impression>()
        val errors = ArrayList<ErrorTracking>()
        var creatives: Creatives? = null
        var extensions: Extensions? = null
        // One reader serves both InLine and Wrapper, so both accept the same children; which model
        // is built is decided only after the element closes.
        parser.forEachChildElement(name) { tag ->
            when (tag) {
                "AdSystem" -> {
                    val version = parser.getStringAttribute("version")
                    // A repeated AdSystem replaces the earlier one, while Impression and Error
                    // children accumulate in order.
                    adSystem = AdSystem(parser.readText(tag), version)
                }
                "Impression" -> {
                    val id = parser.getStringAttribute("id")
                    impressions += Impression(parser.readText(tag), id)
                }
                "Error" -> errors += ErrorTracking(parser.readText(tag))
                "Creatives" -> creatives = creatives(parser)
                "Extensions" -> extensions = extensions(parser)
                "AdTitle", "Description", "Advertiser", "VASTAdTagURI" -> texts[tag] = parser.readText(tag)
            }
        }
        // An InLine ignores any VASTAdTagURI it held, and the Wrapper below drops AdTitle,
        // Description and Advertiser.
        if (name == "InLine") {
            return ad.copy(
                inline = InLine(
                    adSystem, texts["AdTitle"], texts["Description"], texts["Advertiser"],
                    impressions, errors, creatives, extensions,
                ),
            )
        }
        val tagURI = texts["VASTAdTagURI"]
        // A Wrapper whose VASTAdTagURI is absent or empty fails the whole parse, and this
        // exception passes the generic catch in parse(String) unchanged.
        if (tagURI.isNullOrEmpty()) throw VastParserException.missingVASTAdTagURI()
        return ad.copy(wrapper = Wrapper(tagURI, adSystem, impressions, errors, creatives, extensions))
    }

    private fun creatives(parser: XmlPullParser): Creatives {
        val creatives = ArrayList<Creative>()
        parser.forEachChildElement("Creatives") { if (it == "Creative") creatives += creative(parser) }
        return Creatives(creatives)
    }

    private fun creative(parser: XmlPullParser): Creative {
        // Sequence goes through getIntAttribute, while id and adId stay strings.
        var creative = Creative(
            parser.getStringAttribute("id"),
            parser.getStringAttribute("adId"),
            parser.getIntAttribute("sequence"),
        )
        parser.forEachChildElement("Creative") { tag ->
            creative = when (tag) {
                "Linear" -> creative.copy(linear = linear(parser))
                "CompanionAds" -> creative.copy(companionAds = companionAds(parser))
                "CreativeExtensions" -> {
                    val extensions = ArrayList<CreativeExtension>()
                    parser.forEachChildElement(tag) {
                        // A fresh CreativeExtensionParser reads each CreativeExtension on the
                        // shared pull parser.
                        if (it == "CreativeExtension") extensions += CreativeExtensionParser().parse(parser)
                    }
                    // A repeated CreativeExtensions block replaces the earlier list instead of
                    // extending it.
                    creative.copy(creativeExtensions = CreativeExtensions(extensions))
                }
                else -> creative
            }
        }
        return creative
    }

    private fun linear(parser: XmlPullParser): Linear {
        // skipoffset stays the raw attribute string; no time parsing happens here.
        var linear = Linear(skipOffset = parser.getStringAttribute("skipoffset"))
        // Media files and click trackings gather across every MediaFiles and VideoClicks block and
        // are set once at the end, so two MediaFiles blocks with one file each give two files.
        val mediaFiles = ArrayList<MediaFile>()
        val clickTrackings = ArrayList<String>()
        parser.forEachChildElement("Linear") { tag ->
            when (tag) {
                "Duration" -> linear = linear.copy(duration = parser.readText(tag))
                "MediaFiles" -> parser.forEachChildElement(tag) {
                    if (it == "MediaFile") {
                        val type = parser.getStringAttribute("type")
                        val width = parser.getStringAttribute("width")
                        val height = parser.getStringAttribute("height")
                        // type, width and height are taken before readText moves the parser off
                        // the start tag.
                        mediaFiles += MediaFile(parser.readText(it), type, width, height)
                    }
                }
                "VideoClicks" -> parser.forEachChildElement(tag) {
                    // A later ClickThrough overwrites an earlier one, while every ClickTracking is
                    // kept.
                    when (it) {
                        "ClickThrough" -> linear = linear.copy(clickThrough = parser.readText(it))
                        "ClickTracking" -> clickTrackings += parser.readText(it)
                    }
                }
                "TrackingEvents" -> linear = linear.copy(trackingEvents = trackingEvents(parser))
                "Icons" -> {
                    // Unlike the media files, a repeated TrackingEvents or Icons block replaces
                    // the earlier list.
                    val icons = ArrayList<Icon>()
                    parser.forEachChildElement(tag) { if (it == "Icon") icons += icon(parser) }
                    linear = linear.copy(icons = Icons(icons))
                }
            }
        }
        // These two lists overwrite whatever the copies above left in those fields.
        return linear.copy(mediaFiles = mediaFiles, clickTrackings = clickTrackings)
    }

    /**
     * Also reads a Verification's TrackingEvents, which carry the same Tracking children.
     */
    private fun trackingEvents(parser: XmlPullParser): List<TrackingEvent> {
        val trackings = ArrayList<TrackingEvent>()
        parser.forEachChildElement("TrackingEvents") {
            if (it == "Tracking") {
                // event is read with getAttributeOrEmpty, unlike the nullable attributes
                // elsewhere, and offset stays a raw string.
                val event = parser.getAttributeOrEmpty("event")
                val offset = parser.getStringAttribute("offset")
                trackings += TrackingEvent(event, parser.readText(it), offset)
            }
        }
        return trackings
    }

    private fun icon(parser: XmlPullParser): Icon {
        // Width and height go through getIntAttribute, while the positions and program stay
        // strings.
        var icon = Icon(
            parser.getStringAttribute("program"),
            parser.getIntAttribute("width"),
            parser.getIntAttribute("height"),
            parser.getStringAttribute("xPosition"),
            parser.getStringAttribute("yPosition"),
            parser.getStringAttribute("apiFramework"),
        )
        parser.forEachChildElement("Icon") { tag ->
            when (tag) {
                "StaticResource" -> icon = icon.copy(staticResource = staticResource(parser))
                "IconClicks" -> {
                    // A later IconClickThrough overwrites an earlier one, while each
                    // IconClickTracking is kept in order.
                    var clickThrough: String? = null
                    val clickTrackings = ArrayList<String>()
                    parser.forEachChildElement(tag) {
                        when (it) {
                            "IconClickThrough" -> clickThrough = parser.readText(it)
                            "IconClickTracking" -> clickTrackings += parser.readText(it)
                        }
                    }
                    icon = icon.copy(iconClicks = IconClicks(clickTrackings, clickThrough))
                }
            }
        }
        return icon
    }

    private fun staticResource(parser: XmlPullParser): StaticResource {
        // Needs the parser on a StaticResource start tag; icon and companionAds both call it from
        // there.
        val creativeType = parser.getAttributeOrEmpty("creativeType")
        return StaticResource(creativeType, parser.readText("StaticResource"))
    }

    private fun companionAds(parser: XmlPullParser): VastCompanionAds {
        val companions = ArrayList<VastCompanion>()
        parser.forEachChildElement("CompanionAds") {
            if (it == "Companion") {
                // Companion attributes are not read, and a Companion with no known children is
                // still added as an empty one.
                var companion = VastCompanion()
                parser.forEachChildElement(it) { tag ->
                    when (tag) {
                        "StaticResource" -> companion = companion.copy(staticResource = staticResource(parser))
                        "CompanionClickThrough" ->
                            companion = companion.copy(companionClickThrough = parser.readText(tag))
                    }
                }
                companions += companion
            }
        }
        return VastCompanionAds(companions)
    }

    private fun extensions(parser: XmlPullParser): Extensions {
        val extensions = ArrayList<Extension>()
        parser.forEachChildElement("Extensions") { if (it == "Extension") extensions += extension(parser) }
        return Extensions(extensions)
    }

    /**
     * An "apc" extension goes to [APCExtensionParser], an "AdVerifications" one is read into its
     * verifications, and any other keeps its flattened element tree.
     */
    private fun extension(parser: XmlPullParser): Extension {
        // All three attributes are taken before any branch, because every branch moves the parser
        // into the children.
        val type = parser.getStringAttribute("type")
        val service = parser.getStringAttribute("service")
        val adnw = parser.getStringAttribute("adnw")
        // A missing type falls to the last branch, like any type other than the two named ones.
        return when (type) {
            "apc" -> APCExtensionParser().parse(parser, service, adnw)
            "AdVerifications" -> {
                val verifications = ArrayList<VerificationExtension>()
                // The AdVerifications element is nested inside the Extension, and several of them
                // pour into one list.
                parser.forEachChildElement("Extension") { name ->
                    if (name == "AdVerifications") parser.forEachChildElement(name) {
                        if (it == "Verification") verifications += verification(parser)
                    }
                }
                AdVerifications(verifications)
            }
            else -> Extension(type, service, adnw, parser.readFlatChildElementTrees())
        }
    }

    private fun verification(parser: XmlPullParser): VerificationExtension {
        // A later JavaScriptResource replaces an earlier one, and trackingEvents reads the
        // TrackingEvents child the same way it does for Linear.
        var verification = VerificationExtension()
        parser.forEachChildElement("Verification") { tag ->
            when (tag) {
                "JavaScriptResource" -> verification = verification.copy(
                    javaScriptResource = VerificationExtension.JavaScriptResource(parser.readText(tag)),
                )
                "TrackingEvents" -> verification = verification.copy(trackings = trackingEvents(parser))
            }
        }
        return verification
    }
}

/**
 * An APC end card from its element: the text is the image URL, the size and type come from the
 * attributes.
 */
internal fun VastExtensionElement.toEndCard(): EndCard = EndCard(
    url = text ?: "",
    width = attributes["width"]?.toIntOrNull(),
    height = attributes["height"]?.toIntOrNull(),
    creativeType = attributes["creativeType"],
)
