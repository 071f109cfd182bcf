/*
 * Hosts the trends pane as a Compose screen and carries out the effects its view model emits:
 * asking for the coarse location permission, opening a trend's search, or showing a trend's menu.
 * A granted permission leads to a one-shot network location fix. Its coordinates go back to the
 * view model to load the closest places, and the view model's locationLoading flag stays raised
 * while the fix is pending.
 */
package com.fennoria.pf_tw.trend

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.fennoria.R
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.trend.TwTrendFragmentViewModel.Effect
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import twitter4j.Trend
import com.tortafen.cmp.LaunchRequest
import com.fennoria.android_main.ui.PaneBuilder
import com.fennoria.android_main.ui.SearchRequest
import com.fennoria.android_main.ui.TabKind

/**
 * The trends pane of a Twitter account: the trends of the chosen place; the compass button
 * chooses the places closest to the device's location (once the location permission is granted);
 * a trend's tap opens its search pane in the deck, a long tap its menu.
 */
class TwTrendFragment : PagerFragmentImpl() {
    private val pane: PaneInfo by lazy { Json.decodeFromString<PaneInfo>(requireArguments().getString(PANE_INFO_JSON)!!) }
    val viewModel: TwTrendFragmentViewModel by viewModel { parametersOf(pane) }
    override val pagerFragmentViewModel get() = viewModel.pagerFragmentViewModel
    override val logger get() = viewModel.logger

    /**
     * Registered as a field initializer because the launcher has to exist before the fragment is
     * created; a denied permission is only logged.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) loadCurrentLocation() else logger.ii("location permission denied")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent { MaterialTheme { TwTrendFragmentScreen(viewModel = viewModel) } }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.dummySpacerRatioForCompose = mainActivityViewModel.dummySpacerRatio
        viewLifecycleOwner.lifecycleScope.launch {
            // Collected in the view's lifecycle scope, so effects are handled only while the
            // fragment has a view.
            viewModel.effect.collect { effect ->
                when (effect) {
                    Effect.StartGetCurrentLocation -> locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    is Effect.ShowTrendDetail -> openSearch(effect.trend)
                    is Effect.ShowTrendContextMenu -> showContextMenu(effect.trend)
                }
            }
        }
        viewModel.startInitialLoader()
    }

    override fun onActivatedOnViewPagerCompat() = viewModel.startInitialLoader()

    override fun onRefresh() = viewModel.refresh()

    /** Finds where the device is, then loads the places closest to it. */
    private fun loadCurrentLocation() {
        val manager = requireContext().getSystemService(LocationManager::class.java)!!
        viewModel.locationLoading.value = true
        // Asks the network provider for a single fix with no cancellation signal. The callback
        // runs on the main thread through the main executor and gets null when no location is
        // available.
        LocationManagerCompat.getCurrentLocation(
            manager, LocationManager.NETWORK_PROVIDER, null as android.os.CancellationSignal?, ContextCompat.getMainExecutor(requireContext()),
        ) { location ->
            viewModel.locationLoading.value = false
            logger.dd("location: $location")
            // The flag is cleared before this check, so it drops on success and on failure alike;
            // a null fix goes to the pane's exception handling with no exception object.
            if (location == null) {
                pagerFragmentViewModel.handleException(null)
            } else if (isAdded) {
                // The fix can arrive after the fragment is detached, and isAdded skips the load in
                // that case; the fragment itself is passed as the last argument.
                viewModel.loadClosestPlacesFromAPI(location.latitude, location.longitude, this)
            }
        }
    }

    /** Opens the search pane of the trend's words in the deck. */
    private fun openSearch(trend: Trend) {
        val account = paneInfo.accountKey
        // The trend's name becomes the search words, and the current time in ms is passed as well;
        // the request opens in the deck held by mainActivityViewModel.
        val request = SearchRequest(TabKind.ANY_ONE_TAB, trend.name, null, System.currentTimeMillis(), account, null, null, PaneBuilder(PaneType.TW_SEARCH).build(), false)
        mainActivityViewModel.deck.open(LaunchRequest(emptyList(), account, null, Json.encodeToString(request)))
    }

    private fun showContextMenu(trend: Trend) {
        // Search opens the same pane that a tap does; Copy puts the name on the clipboard, with
        // the name itself as the clip's label.
        AlertDialog.Builder(requireContext())
            .setTitle(trend.name)
            .setPositiveButton(R.string.trend_search) { _, _ -> openSearch(trend) }
            .setNeutralButton(R.string.trend_copy) { _, _ ->
                requireContext().getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(trend.name, trend.name))
            }
            .show()
    }

    companion object {
        private const val PANE_INFO_JSON = "PANE_INFO_JSON"

        fun newInstance(paneInfo: PaneInfo) = TwTrendFragment().apply {
            arguments = bundleOf(PANE_INFO_JSON to Json.encodeToString(paneInfo))
        }
    }
}
