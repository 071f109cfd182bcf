/*
 * Hosts the lists pane as a Compose screen and turns its menu requests into dialogs. The view
 * model emits a list, or null, on menuEvent; the fragment collects it while its view lives and
 * shows the edit/create menu. The chosen action opens the edit dialog on childFragmentManager, and
 * the dialog's result is caught by a listener on that same manager, which renames the list's tab
 * and reloads the lists.
 */
package com.fennoria.pf_tw.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.fennoria.R
import com.fennoria.core_compose.tw_list_edit_dialog.TwListEditDialogFragment
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_timeline.lists.ListDelegate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import twitter4j.UserList

/**
 * The lists pane of a Twitter account: its lists; a long tap offers to edit the list or create
 * one (the list create/edit dialog), whose result renames the list's tab and reloads the lists.
 */
class TwListsFragment : PagerFragmentImpl() {
    /**
     * Decoded on first use from the JSON that newInstance put in the arguments; a fragment built
     * without newInstance fails here on the !!.
     */
    private val pane: PaneInfo by lazy { Json.decodeFromString<PaneInfo>(requireArguments().getString(PANE_INFO_JSON)!!) }
    val viewModel: TwListsFragmentViewModel by viewModel { parametersOf(pane) }
    override val pagerFragmentViewModel get() = viewModel.pagerFragmentViewModel
    override val logger get() = viewModel.logger

    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // A long tap beside the lists (or on an empty pane) offers to create one
            val modifier = Modifier.combinedClickable(onLongClick = { showMenu(null) }, onClick = {})
            setContent { MaterialTheme { TwListsFragmentScreen(modifier, viewModel) } }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.dummySpacerRatioForCompose = mainActivityViewModel.dummySpacerRatio
        // Collected in the view's lifecycle scope; menuEvent is built with no replay, so a long
        // tap emitted while no view exists is not shown.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.menuEvent.collect(::showMenu) }
        // The edit dialog is shown on childFragmentManager, so the listener has to sit on that
        // manager to get its result; it is tied to the view's lifecycle.
        childFragmentManager.setFragmentResultListener(TwListEditDialogFragment.REQUEST_KEY, viewLifecycleOwner) { _, result ->
            val name = result.getString(TwListEditDialogFragment.LIST_NAME)
            ListDelegate(mainActivityViewModel, logger).updateListTabName(result.getLong(TwListEditDialogFragment.LIST_ID).toString(), name, PaneType.TW_LIST)
            viewModel.refresh()
        }
        // The view model runs its first load only once, guarded by its started flag, so both this
        // and onActivatedOnViewPagerCompat can call it.
        viewModel.startInitialLoader()
    }

    override fun onActivatedOnViewPagerCompat() = viewModel.startInitialLoader()

    override fun onRefresh() = viewModel.refresh()

    /** The menu of a list (edit it, or create one), or the pane's (create one). */
    private fun showMenu(list: UserList?) {
        AlertDialog.Builder(requireContext())
            .setTitle(list?.name ?: getString(R.string.lists_title))
            .apply { if (list != null) setPositiveButton(R.string.title_activity_list_edit) { _, _ -> showEditDialog(list.id) } }
            .setNeutralButton(R.string.title_activity_list_create) { _, _ -> showEditDialog(-1) }
            .show()
    }

    private fun showEditDialog(listId: Long) {
        TwListEditDialogFragment.newInstance(paneInfo.accountKey, listId).show(childFragmentManager, null)
    }

    companion object {
        private const val PANE_INFO_JSON = "PANE_INFO_JSON"

        fun newInstance(paneInfo: PaneInfo) = TwListsFragment().apply {
            arguments = bundleOf(PANE_INFO_JSON to Json.encodeToString(paneInfo))
        }
    }
}
