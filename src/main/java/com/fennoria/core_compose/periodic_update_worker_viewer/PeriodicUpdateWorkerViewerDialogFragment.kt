/*
 * Shows the sync worker's latest status message in a Compose dialog and closes it when the view
 * model emits a dismiss event. onCreateView hands the arguments to the view model and wraps its
 * screen in a ComposeView. Once the view exists, two flows are collected while the view is at
 * least STARTED: the view model's dismiss events, and SyncService.workerStatus, whose messages go
 * to the view model.
 */
package com.fennoria.core_compose.periodic_update_worker_viewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import com.tortafen.cmp.SyncService

/**
 * Shows the interval worker's progress messages (SyncService.workerStatus) as they come; closes on
 * the screen's close button.
 */
class PeriodicUpdateWorkerViewerDialogFragment : DialogFragment() {
    private val viewModel by viewModels<PeriodicUpdateWorkerViewerDialogFragmentViewModel>()
    private val syncService by inject<SyncService>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel.loadArgs(arguments)
        return ComposeView(requireContext()).apply {
            setContent { MaterialTheme { PeriodicUpdateWorkerViewerDialogFragmentScreen(viewModel = viewModel) } }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return, so
            // statuses and dismisses are not handled while the dialog is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.dismissEvent.collect { dismiss() } }
                // A null status, or one whose message is null, is skipped.
                syncService.workerStatus.collect { status -> status?.message?.let(viewModel::updateMessage) }
            }
        }
    }
}
