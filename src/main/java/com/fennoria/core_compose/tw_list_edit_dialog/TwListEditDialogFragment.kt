/*
 * Hosts the list-editing screen in a dialog, with the view model's progress message below it.
 * onCreateView hands the arguments to the view model. onViewCreated then shows its errors as
 * toasts, turns its dismiss events into the fragment result, and starts the initial load only when
 * the dialog is not being restored from saved state.
 */
package com.fennoria.core_compose.tw_list_edit_dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.AccountIdWIN
import kotlinx.coroutines.launch

/**
 * The dialog that creates a Twitter list of the account, or edits one (its name, description,
 * public or not). Once saved, the list's id and name are its result (REQUEST_KEY).
 */
class TwListEditDialogFragment : DialogFragment() {
    private val viewModel by viewModels<TwListEditDialogFragmentViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel.loadArgs(arguments)
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    Column {
                        TwListEditDialogFragmentScreen(viewModel = viewModel)
                        // Recomposes whenever progressMessage changes; a null message shows no
                        // text at all.
                        viewModel.progressMessage.collectAsState().value?.let { Text(it, Modifier.padding(8.dp)) }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These collectors are not wrapped in repeatOnLifecycle, so they run until the view is
        // destroyed, even while the dialog is stopped.
        viewLifecycleOwner.lifecycleScope.launch {
            launch {
                viewModel.exceptionOccurred.collect { Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show() }
            }
            // A non-null listId means the list was saved: its id and the current listTitle are
            // posted to the parent fragment manager under REQUEST_KEY before dismissing. A null
            // listId only closes the dialog.
            viewModel.dismissEvent.collect { listId ->
                if (listId != null) parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(LIST_ID to listId, LIST_NAME to viewModel.listTitle.value))
                dismiss()
            }
        }
        // savedInstanceState is null only on first creation, so a recreated dialog does not start
        // the load a second time.
        if (savedInstanceState == null) viewModel.startInitialLoader()
    }

    companion object {
        /**
         * Callers listen for the result under this key; LIST_ID and LIST_NAME are the keys inside
         * its bundle.
         */
        const val REQUEST_KEY = "TwListEditDialogFragment"
        const val LIST_ID = "listId"
        const val LIST_NAME = "listName"

        /** The dialog for the account's list [editListId]; -1: a new list. */
        fun newInstance(account: AccountIdWIN, editListId: Long) = TwListEditDialogFragment().apply {
            // The account travels as its id and instance-name values, along with editListId, in
            // the arguments that onCreateView passes to loadArgs.
            arguments = bundleOf("account_id" to account.accountId.value, "account_instance_name" to account.instanceName.value, "editListId" to editListId)
        }
    }
}
