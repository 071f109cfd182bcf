/*
 * Drives ConfigActivity by clicking texts shown on screen. The first test opens the translation
 * entry with ConfigMode.TRANSLATION, checks TPConfig's values and checks that load() restores
 * them. The second uses the default-visibility picker for a Mastodon and a Misskey account and
 * checks what InitialVisibilityRepository stores. step() settles after each click, so the next
 * label is on screen before it is clicked.
 */
package com.fennoria.config_impl.ui

import android.content.Intent
import com.fennoria.Host
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.InitialVisibilityRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import standin.FediverseStandInServer.Service.Mastodon
import standin.FediverseStandInServer.Service.Misskey

/** The settings screen, as the timeline's translation notice opens it. */
@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private val host = Host()

    private fun step(vararg clicks: String) = clicks.forEach { host.click(it); host.settle() }

    @Test
    fun theTranslationPageSetsTheSwitchesAndTheServiceThatTheTimelineReadsAndKeepsThem() {
        host.start(KoinJavaComponent.get<ActivityProvider>(ActivityProvider::class.java).createConfigActivityIntent(host.app, ConfigMode.TRANSLATION))
        host.settle()
        // One click on the switch, then the service row, which opens the chooser with Google
        // marked as selected.
        step("Cloud translation", "Cloud translation service: Google")
        assertTrue("Google[SELECTED]" in host.texts())
        step("DeepL")
        // After the single switch click the flag reads false, and DeepL is both stored and shown
        // in the row's label.
        assertFalse(TPConfig.useCloudTranslation.value)
        assertEquals("DeepL", TPConfig.cloudTranslationProviderType.value)
        assertTrue("Cloud translation service: DeepL" in host.texts())
        // The next start of the app reads them back
        TPConfig.useCloudTranslation.value = true
        TPConfig.load()
        assertFalse(TPConfig.useCloudTranslation.value)
        assertEquals("DeepL", TPConfig.cloudTranslationProviderType.value)
    }

    @Test
    fun eachFediverseAccountsDefaultVisibilityIsChosenInItsPickerAndShownOnTheNextOpen() {
        host.account(Mastodon, "alice")
        host.account(Misskey, "carol")
        host.start(Intent(host.app, ConfigActivity::class.java))
        host.settle()
        // The leading space in an account label is part of the shown text and must be matched as
        // is.
        step("Default visibility of new posts", " @alice@mastodon.example")
        // A plain Mastodon instance offers no fork's visibility
        assertEquals(listOf("@alice@mastodon.example", "Public", "Unlisted", "Followers only", "Direct", "Cancel"), host.texts().take(6))
        // alice gets Followers only; carol's dialog has a Local only switch, clicked from OFF
        // before OK, so her row then shows (Local only).
        step("Followers only", " @carol@misskey.example", " Local only=OFF", "OK")
        assertTrue(" @carol@misskey.example\n  (Local only)" in host.texts())
        val saved = InitialVisibilityRepository.instance.load()!!.map { it.initialVisibility to it.initialVisibilityLocalOnly }
        // Stored in account order: alice as private without local only, carol as public with local
        // only.
        assertEquals(listOf("private" to false, "public" to true), saved)
    }
}
