package com.fennoria.pf_core.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline.timeline.TimelineFragmentViewModelImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

object FragmentCoroutineUtil {
    /** Runs a pane's fetch [block] on the IO threads as its current job, then ends the loading of its pager rows of [type]. */
    suspend fun <T> networkLoadingWithPagerClear(viewModel: TimelineFragmentViewModelImpl, type: ListData.Type = ListData.Type.TW_PAGER, block: suspend () -> T): T {
        val pagerFragmentViewModel = viewModel.pagerFragmentViewModel
        val job = coroutineContext[Job]
        pagerFragmentViewModel.currentJob = job
        try {
            return withContext(Dispatchers.IO) { block() }
        } finally {
            if (pagerFragmentViewModel.currentJob == job) pagerFragmentViewModel.currentJob = null
            viewModel.mStatusList.forEach { if (it.type == type) it.pagerLoading = false }
        }
    }

    /** Runs a pane's load [dbLoad] from the database; a cancelled one runs [onCancel] first. */
    suspend fun <T> dbLoading(pagerFragmentViewModel: PagerFragmentViewModelImpl, onCancel: () -> Unit, dbLoad: suspend () -> T): T {
        try {
            return dbLoad()
        } catch (e: CancellationException) {
            pagerFragmentViewModel.logger.dd("db load cancelled")
            onCancel()
            throw e
        }
    }
}
