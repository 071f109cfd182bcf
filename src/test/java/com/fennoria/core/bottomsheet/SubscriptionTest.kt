/*
 * Checks the edition logic and the subscription guide sheets. CmpActivity, read through
 * FennoRiaInterface, reports the research edition without a subscription and switches to the one
 * with it once BillingDelegate's monthly flag is set, while the billing client isn't connected.
 * The sheets are shown on ConfigActivity's single fragment with a price string and a callback; the
 * test reads the sheet's texts and counts callback runs per button click.
 */
package com.fennoria.core.bottomsheet

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.fennoria.Host
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.core.FennoRiaInterface
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.FennoRiaEdition
import com.tortafen.cmp.CmpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/** The edition that the subscription gives, and the guide sheets that offer it. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val host = Host()
    /**
     * A getter, so each read takes the BillingDelegate from Koin.
     */
    private val billing get() = KoinJavaComponent.get<BillingDelegate>(BillingDelegate::class.java)

    @Test
    fun theEditionIsResearchWithoutTheSubscriptionWhileTheStoreIsOutOfReach() {
        host.start(Intent(host.app, CmpActivity::class.java))
        host.settle()
        val main = host.foreground as FennoRiaInterface
        // The billing client is not connected here, yet the edition still changes with the monthly
        // flag.
        assertFalse(billing.isBillingClientConnected)
        assertEquals(FennoRiaEdition.ResearchNoSubscription, main.fennoRiaEdition)
        billing.subscribedMonthlyPack = true
        assertEquals(FennoRiaEdition.ResearchWithSubscription, main.fennoRiaEdition)
    }

    @Test
    fun theGuideSheetsListTheEditionsPrivilegesWithThePriceAndHandBackTheTap() {
        host.start(Intent(host.app, ConfigActivity::class.java))
        host.settle()
        // single() requires ConfigActivity to hold exactly one fragment, and the sheets are shown
        // on it.
        val fragment = (host.foreground as FragmentActivity).supportFragmentManager.fragments.single()
        var taps = 0
        // The price string appears in the cost line and in the button label; the callback counts
        // taps.
        SubscriptionGuideBottomSheetDialogFragment.show(fragment, "$2.99", { taps++ })
        host.settle()
        val privileges = host.texts().single { it.startsWith("Try it free for 7 days") }
        // The privileges text lists more timeline posts and no bottom ads, but neither cloud
        // translation nor the top ads.
        assertTrue("More posts in a timeline" in privileges && "than the research edition allows" in privileges && "The ads at the bottom go away" in privileges)
        assertFalse("Cloud translation" in privileges || "The ads at the top" in privileges)
        assertTrue(host.texts().any { "costs $2.99 a month" in it })
        host.click("Start the free trial (then $2.99)")
        host.settle()
        assertEquals(1, taps)
        // The translation sheet has the same button text and takes the same callback, so the count
        // reaches 2.
        CloudTranslationSubscriptionGuideBottomSheetDialogFragment.show(fragment, "$2.99", { taps++ })
        host.settle()
        assertTrue(host.texts().any { it.startsWith("Cloud translation comes with the subscription.") && "than the research edition allows" in it })
        host.click("Start the free trial (then $2.99)")
        host.settle()
        assertEquals(2, taps)
    }
}
