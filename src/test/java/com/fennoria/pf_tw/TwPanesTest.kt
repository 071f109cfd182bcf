/*
 * Covers the Twitter trends and lists panes and their previews. Each test logs in a fresh user
 * through the OAuth callback, seeds posts and lists on Host's server as bob, then navigates by
 * clicking labels. shown gives the Deck's current pane so its type and title can be checked. Some
 * tests build view models directly to run setup, pick places or save lists, then watch logs,
 * toasts or collected exceptions. The last test renders preview composables in a bare activity.
 */
package com.fennoria.pf_tw

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import com.fennoria.Host
import com.fennoria.core_compose.tw_list_edit_dialog.ScreenPreview
import com.fennoria.core_compose.tw_list_edit_dialog.TwListEditDialogFragmentScreen
import com.fennoria.core_compose.tw_list_edit_dialog.TwListEditDialogFragmentViewModel
import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.login_tw.OAuthActivity
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.lists.TwListsFragmentScreenPreview_Items
import com.fennoria.pf_tw.lists.TwListsFragmentScreenPreview_noItems
import com.fennoria.pf_tw.trend.TrendItemPreview
import com.fennoria.pf_tw.trend.TwTrendFragment
import com.fennoria.pf_tw.trend.TwTrendFragmentScreenPreview
import com.fennoria.pf_tw.trend.TwTrendFragmentViewModel
import com.tortafen.cmp.CmpActivity
import com.tortafen.cmp.Deck
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TwPanesTest {
    private val host = Host()
    private val server = host.server
    private val deck get() = KoinJavaComponent.get<Deck>(Deck::class.java)
    /**
     * Reads the pane of the tab at the Deck's current index fresh on each use.
     */
    private val shown get() = deck.tabs.value[deck.current.value].pane
    /**
     * This getter calls signIn on every use, and each call yields bob's user.
     */
    private val bob get() = server.signIn("bob")

    /** [name] logs in: a user per test, as the server's posts and lists stay from test to test. */
    private fun login(name: String): AccountId {
        val id = AccountId(server.signIn(name).id.toString())
        host.start(Intent().setClassName(host.app, OAuthActivity::class.java.name).putExtra("CallbackUrl", "fennoria://oauth/twitter"))
        host.settle()
        return id
    }

    private fun click(text: String) = host.click(text).also { host.settle() }

    private fun hold(text: String) = host.click(text, true).also { host.settle() }

    /**
     * Counts matching log entries, so a test can require that a message appeared exactly once.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("FennoRia").count { text in it.msg }

    /**
     * The trends pane's view model, taken from the single TwTrendFragment in the foreground main
     * screen.
     */
    private fun trends() = (host.foreground as CmpActivity).supportFragmentManager.fragments.filterIsInstance<TwTrendFragment>().single().viewModel

    @Test
    fun theTrendsOfTheChosenPlaceShowAndAnotherPlaceReloadsThem() {
        login("tr1")
        // Each hashtag post is tied to a different place id, so the trends shown depend on the
        // chosen place.
        server.placePost(server.post(bob, "#tr1tokyo"), 1118370)
        server.placePost(server.post(bob, "#tr1ny"), 2459115)
        click("@tr1 Trends")
        // Tapping the current place opens the place choice, and Japan is then picked from it.
        click("Worldwide")
        click("Japan")
        assertTrue("#tr1tokyo" in host.texts())
        assertFalse("#tr1ny" in host.texts())
        click("Japan")
        // After "Other places…" is picked, the Worldwide entry and both places' hashtags show
        // together.
        click("Other places…")
        assertTrue(host.texts().containsAll(listOf("Worldwide", "#tr1tokyo", "#tr1ny")))
    }

    @Test
    fun theCompassWithThePermissionGrantedChoosesTheClosestPlace() {
        login("tr2")
        server.placePost(server.post(bob, "#tr2la"), 2442047)
        click("@tr2 Trends")
        // Sets the device location before the compass asks for it, and allow() grants the
        // permission request.
        host.location(34.0, -118.0)
        click("Compass Icon")
        host.allow()
        host.settle()
        val state = trends().uiState.value
        // The spinner gains the country and its places, whose names start with a space. Index 3,
        // Los Angeles, is chosen as closest to the set point.
        assertEquals(listOf("Other places…", "United States", " New York", " Los Angeles"), state.placeSpinnerItems.map { it.name })
        assertEquals(3, state.placeSpinnerSelectedIndex)
        assertTrue("#tr2la" in host.texts())
    }

    @Test
    fun aTrendsTapOpensItsSearchPane() {
        login("tr3")
        server.post(bob, "#tr3 hello")
        click("@tr3 Trends")
        click("Worldwide")
        // The second Worldwide tap picks it from the opened choice, which loads the worldwide
        // trends.
        click("Worldwide")
        click("#tr3")
        // The tap opens a TW_SEARCH pane titled with the account and the hashtag.
        assertEquals(PaneType.TW_SEARCH to "@tr3 Search #tr3", shown.type to deck.title(shown))
        assertTrue("#tr3 hello" in host.texts())
    }

    @Test
    fun aTrendsPaneReadsItsFileUntilTheReloadIntervalHasPassed() {
        login("tr4")
        server.post(bob, "#tr4a")
        click("@tr4 Trends")
        click("Worldwide")
        click("Worldwide")
        server.post(bob, "#tr4b")
        // Moving to the first tab and back brings the trends pane up again.
        deck.current.value = 0
        host.settle()
        click("@tr4 Trends")
        // Inside the interval the pane shows what it read from its file, so "#tr4b", posted later,
        // is missing.
        assertFalse("#tr4b" in host.texts())
        // Moving the last load 301 seconds back puts it past the 300 second limit named in the
        // log, so setup fetches again.
        trends().pagerFragmentViewModel.setLastLoadedTime(System.currentTimeMillis() - 301_000)
        trends().setup()
        host.settle()
        assertTrue("#tr4b" in host.texts())
        assertEquals(1, logged("制限時間[300sec]"))
    }

    @Test
    fun aSetupWhileOneRunsStartsNoOtherAndAOneItemSpinnerTakesAPick() {
        login("tr5")
        // A view model outside any fragment, given a pager view model built for the first pane.
        val vm = TwTrendFragmentViewModel().apply { pagerFragmentViewModel = PagerFragmentViewModelImpl(deck.value.first(), MyLogger()) }
        ShadowLog.clear()
        // Three setups in a row start only one load, as the single log line below shows.
        repeat(3) { vm.setup() }
        host.settle()
        assertEquals(1, logged("available一覧取得から始める"))
        // A spinner with one made-up place; picking it fails the lookup, which logs "Place not
        // found" once.
        vm.setPreviewData(TwTrendFragmentViewModel.TwTrendFragmentUiState(placeSpinnerItems = listOf(TwTrendFragmentViewModel.PlaceSpinnerItem("Nowhere", 7))))
        vm.onPlaceSelected(0, vm.uiState.value.placeSpinnerItems[0])
        host.settle()
        assertEquals(1, logged("Place not found"))
    }

    @Test
    fun herListsPaneListsHerListsAndATapOpensTheListsTimeline() {
        val me = login("li1")
        // Creates a public list for li1 directly, then adds bob so his post appears in the list's
        // timeline.
        val list = Twitter4JUtil.getTwitterInstance(me).createUserList("li1 friends", true, "")
        server.addListMember(list.id, bob)
        server.post(bob, "li1 in the list")
        click("@li1 Lists")
        click("li1 friends")
        assertEquals(PaneType.TW_LIST to "@li1 List li1 friends", shown.type to deck.title(shown))
        assertTrue("li1 in the list" in host.texts())
    }

    @Test
    fun creatingAListWithANameAddsItAndAnEmptyNameIsRefused() {
        login("li2")
        click("@li2 Lists")
        // A long tap on the empty-list hint opens the menu that holds "New list".
        hold("No lists yet. Long-tap here to create one.")
        click("New list")
        click("OK")
        // OK with an empty title is refused with a toast and the dialog stays open, so a name can
        // still be typed.
        assertEquals("Title is empty.", ShadowToast.getTextOfLatestToast())
        host.type("li2 family")
        click("OK")
        host.settle()
        assertTrue("li2 family" in host.texts())
    }

    @Test
    fun editingAListsNameRenamesItsTabAndThePinOpensAndClosesIt() {
        val me = login("li3")
        Twitter4JUtil.getTwitterInstance(me).createUserList("li3 old", false, null)
        click("@li3 Lists")
        // Tapping "not pinned" opens a tab for the list while the Lists pane stays current.
        click("not pinned")
        assertEquals(PaneType.TW_LISTS, shown.type)
        hold("li3 old")
        click("Edit list")
        // The typed text is appended to the current name.
        host.type(" new")
        click("OK")
        host.settle()
        // Renaming updates both the list's tab title and its row in the Lists pane.
        assertTrue(host.texts().containsAll(listOf("@li3 List li3 old new", "li3 old new")))
        // Tapping "pinned" closes the list's tab again.
        click("pinned")
        assertFalse(host.texts().any { it.startsWith("@li3 List ") })
    }

    @Test
    fun aListSaveThatFailsIsToldNotThrown() {
        val vm = TwListEditDialogFragmentViewModel()
        // The args name an account id that was never added, so the save cannot succeed.
        vm.loadArgs(bundleOf("account_id" to "404", "account_instance_name" to "twitter.com"))
        val errors = mutableListOf<Exception>()
        // Collects errors in the view model's own scope, so they arrive while settle runs.
        vm.viewModelScope.launch { vm.exceptionOccurred.collect { errors += it } }
        vm.listTitle.value = "x"
        vm.createOrEdit()
        host.settle()
        // The failure arrives through exceptionOccurred as one IllegalStateException instead of
        // propagating.
        assertTrue(errors.single() is IllegalStateException)
    }

    @Test
    @OptIn(ExperimentalMaterialApi::class)
    fun thePreviewsAndAListWithNoDescriptionShow() {
        // The controller is added to host.controllers along with the activities Host starts.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).also { host.controllers += it }.setup().get()
        val noDescription = TwListEditDialogFragmentViewModel().apply {
            mTabAccountIdWIN = AccountIdWIN.of("1", "twitter.com")
            // A null description must still render the dialog with its Description field.
            listDescription.value = null
        }
        // Each text must appear once its screen is composed.
        val screens = listOf<Pair<String, @Composable () -> Unit>>(
            "なにか" to { TrendItemPreview() },
            "トレンド2" to { TwTrendFragmentScreenPreview() },
            "リスト名B" to { TwListsFragmentScreenPreview_Items() },
            "No lists yet. Long-tap here to create one." to { TwListsFragmentScreenPreview_noItems() },
            "New list" to { ScreenPreview() },
            "Description" to { TwListEditDialogFragmentScreen(viewModel = noDescription) },
        )
        for ((text, screen) in screens) {
            activity.setContent { screen() }
            host.settle()
            // The text is the failure message, which names the preview that did not show it.
            assertTrue(text, text in host.texts())
        }
        // Theme.currentTheme is global, so it is set back to light for the tests that follow.
        Theme.currentTheme = Theme.light
    }
}
