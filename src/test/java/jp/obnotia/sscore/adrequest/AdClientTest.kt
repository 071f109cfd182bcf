/*
 * Tests the ad request clients against the ad server that SdkTestHost provides, with a plain
 * Application so the app's start-up doesn't run. rewarded wraps a rewarded-ad request in await and
 * returns its JSON and its error as a pair. lastQuery parses the latest server hit on a path, so a
 * test can check the query the client sent. The tests cover a rewarded request's parameters, the
 * labels of a non-rewarded request, the error codes for a missing placement, a bad domain and an
 * error status, and the permission and reachability validators.
 */
package jp.obnotia.sscore.adrequest

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import jp.obnotia.sscore.SdkTestHost.app
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.device.SSCoreReachability
import jp.obnotia.sscore.type.Result
import jp.obnotia.sscore.userconsent.SSCoreUnderAgeOfConsent
import jp.obnotia.sscore.userconsent.SSCoreUserConsentManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AdStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the SDK needs none of the app's start-up
class AdClientTest {
    @Before
    fun setUp() = jp.obnotia.sscore.SdkTestHost.reset()

    /**
     * The server's base URL plus an optional path; a path such as /missing makes the request fail
     * with an HTTP error.
     */
    private fun domain(path: String = "") = SSCoreAdServerDomain(server.baseUrl() + path)

    private fun rewarded(placement: String, domain: SSCoreAdServerDomain = domain()) = await<Pair<JSONObject?, Throwable?>> { done ->
        SSCoreRewardedAdClient.defaultInstance(app, domain, SSCorePermissionValidator(app), SSCoreUserConsentManager.createInstance(app))
            .requestRewardedAd(placement, "2.1", true, SSCoreChildDirected.NO, SSCoreUnderAgeOfConsent.CHILD_APPROPRIATE, null, "https://example.com/article") { json, error ->
                done(json to error)
            }
    }

    /**
     * last with a predicate throws if no hit starts with the path, so a request that never reached
     * the server fails the test at this call.
     */
    private fun lastQuery(path: String) = Uri.parse(server.hits().last { it.startsWith(path) })

    @Test
    fun aRewardedRequestGetsThePlacementsAdsAndSendsTheRequest() {
        // Replaces the JP region that reset sets.
        server.setRegion("DE", "BE")
        val (json, error) = rewarded(AdStandInServer.REWARDED_PLACEMENT)
        assertEquals(null, error)
        assertEquals("cr-1", json!!.getJSONArray("results").getJSONObject(0).getString("crid"))
        val query = lastQuery("/v1/rewarded")
        assertEquals(AdStandInServer.REWARDED_PLACEMENT, query.getQueryParameter("placement_id"))
        assertEquals("99", query.getQueryParameter("schedule_count"))
        // a child under the age of consent makes the request child-directed; consent is denied in the EU
        assertEquals("1", query.getQueryParameter("child_directed"))
        assertEquals("denied", query.getQueryParameter("consent"))
        assertEquals("1", query.getQueryParameter("no_rtb"))
        // atp carries the article URL that rewarded passes to requestRewardedAd.
        assertEquals("https://example.com/article", query.getQueryParameter("atp"))
        assertEquals(app.packageName, query.getQueryParameter("app_id"))
        assertEquals("Android", query.getQueryParameter("os"))
    }

    @Test
    fun aNonRewardedRequestSendsItsLabelsToItsOwnPath() {
        val result = await<Result<JSONObject, Throwable>> { done ->
            SSCoreNonRewardedAdClient.defaultInstance(app, domain(), SSCorePermissionValidator(app))
                .requestNonRewardedAd("banner-1", "2.1", labelTargeting = mapOf("genre" to "news"), completable = object : SSCoreNonRewardedAdClient.Completable {
                    override fun onComplete(result: Result<JSONObject, Throwable>) = done(result)
                })
        }
        // forced reads the success value, and the server answers banner-1 with an empty results
        // array.
        assertEquals(0, result.data.forced().getJSONArray("results").length())
        val query = lastQuery("/v1/ad")
        // The labels go out as one JSON object in the labels parameter.
        assertEquals("news", JSONObject(query.getQueryParameter("labels")!!).getString("genre"))
    }

    @Test
    fun noPlacementABadDomainOrAnErrorStatusFailWithTheirCodes() {
        // The hits are counted first, so the check below sees only the requests made in this test.
        val sent = server.hits().size
        assertEquals(SSCoreAdRequestError.ErrorCode.INVALID_SERVER_URL, (rewarded("").second as SSCoreAdRequestError).code)
        assertEquals(SSCoreAdRequestError.ErrorCode.INVALID_SERVER_URL, (rewarded("p", SSCoreAdServerDomain("bad host")).second as SSCoreAdRequestError).code)
        // Both URL errors fail before any rewarded request is sent.
        assertTrue(server.hits().drop(sent).none { it.startsWith("/v1/rewarded") })
        // A reachable domain whose path answers with an error status fails with HTTP_ERROR
        // instead.
        assertEquals(SSCoreAdRequestError.ErrorCode.HTTP_ERROR, (rewarded("p", domain("/missing")).second as SSCoreAdRequestError).code)
    }

    @Test
    fun theValidatorsRefuseMissingPermissionsAndNoNetwork() {
        // Denies both of the permissions that reset grants.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val denied = rewarded(AdStandInServer.REWARDED_PLACEMENT).second
        assertTrue(denied is SSCoreRuntimeError.PermissionDeniedException)
        // The message ends with the denied permissions, in this order.
        assertTrue(denied!!.message!!.endsWith("android.permission.INTERNET, android.permission.ACCESS_NETWORK_STATE"))
        val request = SSCoreAdRequest.Builder("p", "1").build()
        val reachability = SSCoreReachabilityValidator(SSCoreReachability.Reachability(app))
        // With the default active network, the reachability validator passes the request.
        assertTrue(reachability.validate(request).isSuccess)
        // With no active network, the same validation fails with NoNetworkException.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertTrue(reachability.validate(request).error.forced() is SSCoreRuntimeError.NoNetworkException)
    }
}
