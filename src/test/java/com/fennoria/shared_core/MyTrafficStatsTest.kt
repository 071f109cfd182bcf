package com.fennoria.shared_core

import com.fennoria.Host
import com.fennoria.shared_api.MyTrafficStatsInterface
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** The traffic of the app's HTTP client, as MyTrafficStats counts it. */
@RunWith(RobolectricTestRunner::class)
class MyTrafficStatsTest {
    private val host = Host()

    @Test
    fun theMainClientsTrafficIsCountedByDomainTheBiggestURLFirst() {
        TkConfig.debugMode = true
        try {
            // What the last run of the app saved: its start is a new start of the stats
            host.app.getSharedPreferences("traffic_stats", 0).edit()
                .putString("domainTrafficMap", """{"old.example":{"txBytes":1,"rxBytes":2}}""").commit()
            val client = host.app.asMainOkHttpClientProvider().provideOkHttpClient
            // The stats count from 100 ms after they are made on: the app's start is left out
            Thread.sleep(300)
            val base = host.server.baseUrl()
            TkUtil.downloadStringWithRedirect(client, "$base/media/a.png")
            TkUtil.downloadStringWithRedirect(client, "$base/nothing")
            TkUtil.downloadStringWithRedirect(client, "$base/nothing")
            val stats = KoinJavaComponent.get<MyTrafficStatsInterface>(MyTrafficStatsInterface::class.java) as MyTrafficStats
            assertEquals(setOf(URL(base).host), stats.stats.domainTrafficMap.keys)
            val traffic = stats.stats.domainTrafficMap.getValue(URL(base).host)
            // the smaller one goes last; its repeat replaces its entry
            assertEquals(listOf("$base/media/a.png", "$base/nothing"), traffic.topUrlTraffics.map { it.url })
            val nothing = traffic.topUrlTraffics[1].totalBytes
            assertEquals(traffic.topUrlTraffics[0].totalBytes + 2 * nothing, traffic.totalBytes)
        } finally {
            TkConfig.debugMode = false
        }
    }
}
