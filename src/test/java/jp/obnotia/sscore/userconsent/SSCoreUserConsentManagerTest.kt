/*
 * Checks, under Robolectric, when SSCoreUserConsentManager asks for consent and how the region
 * service finds a region. The shared SdkTestHost supplies the app, a local server whose region
 * lookups answer what setRegion last set, and await, which blocks until a callback delivers its
 * value. The first test clears the in-memory cache between regions. The last test counts server
 * hits to show that a looked-up region is reused.
 */
package jp.obnotia.sscore.userconsent

import android.app.Application
import jp.obnotia.sscore.SdkTestHost
import jp.obnotia.sscore.SdkTestHost.app
import jp.obnotia.sscore.SdkTestHost.await
import jp.obnotia.sscore.SdkTestHost.server
import jp.obnotia.sscore.cache.SSCoreCache
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfig
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfigException
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfigLoadable
import jp.obnotia.sscore.cloudconfig.SSCoreCloudConfigLoader
import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpAggregation
import jp.obnotia.sscore.region.RegionProvider
import jp.obnotia.sscore.region.RegionProviderConfig
import jp.obnotia.sscore.region.SSCoreRegionGettable
import jp.obnotia.sscore.region.SSCoreRegionInfo
import jp.obnotia.sscore.region.SSCoreRegionProviderCompletionListener
import jp.obnotia.sscore.region.SSCoreRegionService
import jp.obnotia.sscore.type.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSCoreUserConsentManagerTest {
    @Before
    fun setUp() = SdkTestHost.reset()

    /**
     * Turns the callback of shouldRequestConsent into a plain Boolean by blocking in await until
     * the manager calls back.
     */
    private fun required(manager: SSCoreUserConsentManaging) = await<Boolean> { done -> manager.shouldRequestConsent { done(it) } }

    @Test
    fun consentIsRequiredInTheEUAndNotElsewhere() {
        server.setRegion("DE", "BE")
        val manager = SSCoreUserConsentManager.createInstance(app)
        assertTrue(required(manager))
        assertTrue(manager.isConsentRequired)
        // Clears the in-memory caches so the next check looks the region up again instead of
        // reusing DE, since a looked-up region is kept (see the last test).
        SSCoreCache.IN_MEMORY.removeAllCaches()
        server.setRegion("JP", "13")
        assertFalse(required(manager))
        assertFalse(manager.isConsentRequired)
    }

    /**
     * A region source that answers at once, on the calling thread, with the given info; a null
     * listener throws.
     */
    private fun region(info: SSCoreRegionInfo) = object : SSCoreRegionGettable {
        override fun getRegionAsync(listener: SSCoreRegionProviderCompletionListener?) = listener!!.onComplete(info)
    }

    @Test
    fun withoutTheCloudConfigOrTheRegionConsentIsRequired() {
        // A cloud config that fails at once, as if offline.
        val noConfig = object : SSCoreCloudConfigLoadable {
            override fun loadCloudConfig(completion: (Result<SSCoreCloudConfig, SSCoreCloudConfigException>) -> Unit) =
                completion(Result.failure(SSCoreCloudConfigException("offline")))
        }
        // Even for JP, consent is required when the config cannot be loaded.
        assertTrue(required(SSCoreUserConsentManager(noConfig, region(SSCoreRegionInfo("JP", "")))))
        // The config loads here, but an unknown region still makes consent required.
        assertTrue(required(SSCoreUserConsentManager(SSCoreCloudConfigLoader.newLoader(app), region(SSCoreRegionInfo.unknown()))))
    }

    @Test
    fun theRegionComesFromTheNextProviderWhenOneFailsAndIsCachedForItsLifetime() {
        val aggregation = SSCoreHttpAggregation(SSCoreHttp.newClient())
        val provider = RegionProvider(RegionProviderConfig("broken", "https://region-lookup.example/missing"), aggregation)
        provider.nextProvider = RegionProvider(RegionProviderConfig("geoip", "https://geoip.example/aux/geoip"), aggregation)
        val service = SSCoreRegionService(provider)
        server.setRegion("FR", "IDF")
        // The first provider's lookup fails, so the answer FR/IDF comes from nextProvider.
        assertEquals(SSCoreRegionInfo("FR", "IDF"), await<SSCoreRegionInfo> { done -> service.getRegionAsync { done(it) } })
        // Remembers the number of requests made so far, to prove later that none was added.
        val asked = server.hits().size
        server.setRegion("JP", "13")
        assertEquals("FR", await<SSCoreRegionInfo> { done -> service.getRegionAsync { done(it) } }.countryCode)
        // The request count is unchanged and the answer is still FR although the server now says
        // JP, so the second call was served from the cache.
        assertEquals(asked, server.hits().size)
    }
}
