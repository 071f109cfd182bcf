/*
 * Builds house VAST documents from fixed fragments and checks the render plan that
 * HouseVASTSelection makes from them. inlineVast wraps creatives and extensions in an InLine ad,
 * aggregated parses, flattens and aggregates that ad, and plan runs selection with a media-support
 * filter and fixed report values. The tracking test reuses these helpers. The cases cover the
 * choice of media file, the apc extension feeding the end card, landing URL and link text, a
 * companion image taking over that end card, and the failure when the filter passes no usable
 * file.
 */
package jp.obnotia.sscore.housevast.selection

import jp.obnotia.sscore.housevast.HouseVASTError
import jp.obnotia.sscore.housevast.HouseVASTFormatSpec
import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.housevast.HouseVASTRewardTiming
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregatedAd
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregator
import jp.obnotia.sscore.vast.parser.VastParser
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A VAST document with an InLine of [creatives] and [extensions]; every URL on the loopback. */
internal fun inlineVast(creatives: String, extensions: String = "") = """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0"><Ad id="ad1"><InLine><AdSystem>house</AdSystem><AdTitle> Title </AdTitle>
<Impression><![CDATA[http://127.0.0.1/imp]]></Impression><Error>http://127.0.0.1/err?c=[ERRORCODE]</Error>
<Creatives>$creatives</Creatives><Extensions>$extensions</Extensions></InLine></Ad></VAST>"""

/**
 * A single linear creative with a beacon for every quartile and three media files: mp4 at 640x360
 * and 1280x720, and webm at 1920x1080.
 */
const val LINEAR = """<Creative id="c1"><Linear skipoffset="00:00:05"><Duration>00:00:20</Duration>
<TrackingEvents><Tracking event="start">http://127.0.0.1/start</Tracking>
<Tracking event="firstQuartile">http://127.0.0.1/q1</Tracking><Tracking event="midpoint">http://127.0.0.1/mid</Tracking>
<Tracking event="thirdQuartile">http://127.0.0.1/q3</Tracking><Tracking event="complete">http://127.0.0.1/complete</Tracking>
<Tracking event="pause">http://127.0.0.1/pause</Tracking></TrackingEvents>
<VideoClicks><ClickThrough>http://127.0.0.1/click</ClickThrough><ClickTracking>http://127.0.0.1/ct</ClickTracking></VideoClicks>
<MediaFiles><MediaFile type="video/mp4" width="640" height="360">http://127.0.0.1/small.mp4</MediaFile>
<MediaFile type="video/mp4" width="1280" height="720">http://127.0.0.1/large.mp4</MediaFile>
<MediaFile type="video/webm" width="1920" height="1080">http://127.0.0.1/webm.webm</MediaFile></MediaFiles>
</Linear></Creative>"""

/**
 * A creative extension of type pmp with a CTA text; its h_size and on_playing attributes appear as
 * 3 and false in the plan's HouseVASTPMPPlan.
 */
const val PMP = """<Creative><CreativeExtensions><CreativeExtension type="pmp" h_size="3" on_playing="false">
<CtaButtonText>Install</CtaButtonText></CreativeExtension></CreativeExtensions></Creative>"""

/**
 * An apc extension with an end-card image, a landing URL and a link text written with + in place
 * of a space.
 */
const val APC = """<Extension type="apc" adnw="net"><EndCard width="320" height="480">http://127.0.0.1/end.png</EndCard>
<LPURL>https://example.com/lp</LPURL><Interaction type="linktext">Visit+us</Interaction></Extension>"""

/**
 * The cast goes straight to Success, so a document that fails to aggregate ends the calling test
 * with a ClassCastException.
 */
internal fun aggregated(xml: String): HouseVASTAggregatedAd =
    (HouseVASTAggregator.aggregate(HouseVASTAggregator.flatten(VastParser.parse(xml))) as HouseVASTResult.Success).value

/**
 * By default the filter accepts every media file.
 */
internal fun plan(ad: HouseVASTAggregatedAd, support: HouseVASTMediaSupport = HouseVASTMediaSupport { true }) =
    HouseVASTSelection.INSTANCE.makeRenderPlan(
        ad,
        HouseVASTSelectionContext(
            support, null, "house", "http://127.0.0.1/optout",
            HouseVASTAdReportValues("cr", "nw", "dsp", "seat", "1.0"),
            HouseVASTFormatSpec(false, true, HouseVASTRewardTiming.ON_PLAYBACK_END),
        ),
    )

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseVASTSelectionTest {
    @Test
    fun inlineVastSelectsTheLargestPlayableFileTheEndCardAndTheUrls() {
        val ad = aggregated(inlineVast(LINEAR + PMP, APC))
        // The title comes back without its surrounding spaces.
        assertEquals("Title", ad.adTitle)
        val plan = (plan(ad) as HouseVASTResult.Success).value
        // The 1280x720 mp4 is chosen, not the larger 1920x1080 webm, even though the filter passes
        // every file.
        assertEquals("http://127.0.0.1/large.mp4", plan.mediaFile.url)
        assertEquals(HouseVASTEndCardSource.Image("http://127.0.0.1/end.png", 320, 480), plan.endCardImage)
        assertEquals("https://example.com/lp", plan.endCardWebViewURL)
        assertEquals("http://127.0.0.1/click", plan.clickThroughURL)
        // The landing URL comes from the apc LPURL, while the click-through keeps the linear's
        // ClickThrough.
        assertEquals("https://example.com/lp", plan.playback.landingURL)
        // The + of the link text comes back as a space.
        assertEquals("Visit us", plan.linkText)
        assertEquals(HouseVASTPMPPlan("Install", null, 3, false), plan.pmp)
        // The apc extension's adnw value appears in parentheses after the name.
        assertEquals("house(net)", plan.adNetworkName)
        assertEquals("http://127.0.0.1/optout", plan.privacyURL)
    }

    @Test
    fun aCompanionImageWinsOverTheApcEndCardAndNoPlayableFileFails() {
        val companion = """<Creative><CompanionAds><Companion><StaticResource creativeType="image/png">http://127.0.0.1/companion.png</StaticResource>
            <CompanionClickThrough>http://127.0.0.1/companion-click</CompanionClickThrough></Companion></CompanionAds></Creative>"""
        val ad = aggregated(inlineVast(LINEAR + companion, APC))
        val plan = (plan(ad) as HouseVASTResult.Success).value
        // The companion image replaces the apc EndCard, and its CompanionClickThrough replaces the
        // linear ClickThrough.
        assertEquals("http://127.0.0.1/companion.png", plan.endCardImage?.url)
        assertEquals("http://127.0.0.1/companion-click", plan.clickThroughURL)
        // This filter rejects both mp4 files and leaves only the webm, and selection still fails
        // with MediaFileNotFound.
        val none = plan(ad, HouseVASTMediaSupport { it.width != "1280" && it.width != "640" })
        assertTrue((none as HouseVASTResult.Failure).error is HouseVASTError.MediaFileNotFound)
    }
}
