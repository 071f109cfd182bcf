/*
 * Checks under Robolectric that the app's start brings up Koin with the application as both its
 * Context and its Application, logs two lines under its tag, and classes the default screen as no
 * tablet but an sw600dp one as a tablet; a second onCreate must fail only into a log line.
 */
package com.fennoria

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FennoRiaResearchAppTest {
    private val app get() = RuntimeEnvironment.getApplication() as FennoRiaResearchApp

    @Test
    fun onCreateStartsKoinWithTheAppAsContext() {
        val koin = GlobalContext.get()
        assertSame(app, koin.get<Context>())
        assertSame(app, koin.get<Application>())
        assertSame(koin, app.lazyComponent.value as Koin)
        assertEquals(listOf("App: start", "App: koin initialized"), ShadowLog.getLogsForTag("FennoRiaResearch").map { it.msg })
        assertFalse(DeviceInfo.isTablet)
        assertFalse(LayoutSettings.current.isTablet)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aWideScreenIsATablet() {
        assertTrue(DeviceInfo.isTablet)
        assertTrue(LayoutSettings.current.isTablet)
    }

    @Test
    fun aFailedKoinStartIsOnlyLogged() {
        app.onCreate() // Koin is started already
        // The failed second start must leave exactly one line under the InitKoin tag; single()
        // fails the test on none or several.
        assertTrue(ShadowLog.getLogsForTag("InitKoin").single().msg.startsWith("Koin initialization skipped or failed: "))
        // The app's own last line still follows, so onCreate carries on past the failure.
        assertEquals("App: koin initialized", ShadowLog.getLogsForTag("FennoRiaResearch").last().msg)
    }
}
