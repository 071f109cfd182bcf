/*
 * Checks that VastManager follows Wrapper chains through VAST documents added to the test server.
 * A chain that ends in an InLine resolves to that InLine, and the impressions of every level are
 * gathered. A loop, a chain longer than maxDepth, a failed fetch and a Wrapper without a tag URI
 * each end with a VastParserException whose message is compared.
 */
package jp.obnotia.sscore.vast

import android.app.Application
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.housevast.HouseVASTResult
import jp.obnotia.sscore.housevast.aggregate.HouseVASTAggregator
import jp.obnotia.sscore.housevast.selection.LINEAR
import jp.obnotia.sscore.housevast.selection.inlineVast
import jp.obnotia.sscore.type.Result
import jp.obnotia.sscore.vast.model.Vast
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VastManagerTest {
    /** A Wrapper whose impression and VAST tag both name the stand-in's document [next]. */
    private fun wrapper(next: String) = """<VAST version="3.0"><Ad><Wrapper><AdSystem>w</AdSystem>
        <Impression>${server.baseUrl()}/beacon/$next</Impression>
        <VASTAdTagURI><![CDATA[ ${server.baseUrl()}/vast/$next.xml ]]></VASTAdTagURI></Wrapper></Ad></VAST>"""

    /**
     * Blocks until parseVastWithChaining calls back; maxDepth defaults to 10.
     */
    private fun parse(xml: String, maxDepth: Int = 10) = await<Result<Vast, VastParserException>> { done ->
        VastManager(Dispatchers.IO).parseVastWithChaining(xml, null, { done(it) }, maxDepth, true)
    }

    @Test
    fun aWrapperChainOfTwoResolvesToItsInLine() {
        server.addVast("chain-1", wrapper("chain-2"))
        server.addVast("chain-2", inlineVast(LINEAR))
        // The chain is the outer wrapper, then chain-1 (a wrapper), then chain-2 (the InLine), so
        // two documents are fetched.
        val vast = parse(wrapper("chain-1")).data.forced()
        val ad = (HouseVASTAggregator.aggregate(HouseVASTAggregator.flatten(vast)) as HouseVASTResult.Success).value
        val beacon = server.baseUrl() + "/beacon/chain-"
        // The impressions run from the InLine outward: the InLine's own, then beacon/chain-2 from
        // the wrapper chain-1, then beacon/chain-1 from the outermost wrapper.
        assertEquals(listOf("http://127.0.0.1/imp", beacon + 2, beacon + 1), ad.impressions)
    }

    @Test
    fun aLoopAChainPastTheDepthLimitAndAFailedFetchStopWithAnError() {
        server.addVast("loop-1", wrapper("loop-2"))
        server.addVast("loop-2", wrapper("loop-1"))
        val noInLine = VastParserException.inlineNotFoundAfterMaxDepth().message
        // loop-1 leads to loop-2, which leads back to loop-1, so no InLine is ever reached.
        assertEquals(noInLine, parse(wrapper("loop-1")).error.forced().message)
        // loop-1 is fetched only once, so the repeated URL is not fetched again.
        assertEquals(1, server.hits().count { it == "/vast/loop-1.xml" })
        server.addVast("deep-1", wrapper("deep-2"))
        server.addVast("deep-2", inlineVast(LINEAR))
        // With maxDepth 1, the chain that needs two fetches (deep-1, then deep-2) stops before it
        // reaches the InLine.
        assertEquals(noInLine, parse(wrapper("deep-1"), maxDepth = 1).error.forced().message)
        // The message of a failed fetch names only the exception's class.
        assertEquals("Network error: SSCoreHttpException", parse(wrapper("missing")).error.forced().message)
        // The regex removes the one-line VASTAdTagURI element, leaving a Wrapper with nothing to
        // follow.
        assertEquals(VastParserException.missingVASTAdTagURI().message, parse(wrapper("x").replace(Regex("<VASTAdTagURI>.*</VASTAdTagURI>"), "")).error.forced().message)
    }
}
