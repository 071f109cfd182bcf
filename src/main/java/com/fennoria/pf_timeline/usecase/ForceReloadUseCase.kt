/*
 * Force-reloads a timeline fragment: inside a progress dialog it clears the app's memory caches,
 * Coil's image caches and the tab's database records on an IO thread, passing progress text to a
 * message callback, then empties the status list and calls doReload. An account change seen during
 * the clear skips the reload, and failures in either phase go to handleException.
 */
package com.fennoria.pf_timeline.usecase

import coil.Coil
import com.fennoria.core.AppCache
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline.timeline.TimelineFragment
import com.fennoria.shared_core.util.AccountChangeDetector
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class ForceReloadUseCase(
    private val f: TimelineFragment
) {
    private val logger: MyLogger = f.logger

    private fun deleteCaches(fragment: TimelineFragment, messageInvoker: (String) -> Unit) {
        val start = System.currentTimeMillis()
        messageInvoker("Clearing memory cache...")
        AppCache.clearAllCache()
        fragment.clearServiceCache()

        messageInvoker("Clearing image cache...")
        val context = fragment.requireContext()
        val imageLoader = Coil.imageLoader(context)
        // Either cache may be null on the loader; a null one is skipped.
        imageLoader.memoryCache?.clear()
        imageLoader.diskCache?.clear()

        logger.ddWithElapsedTime("app all cache cleared[{elapsed}ms]", start)

        doDeleteTableRecords(fragment, messageInvoker)
        // Measured from the same start, so this time includes the record deletion too.
        logger.ddWithElapsedTime("done[{elapsed}ms]", start)
    }

    private fun doDeleteTableRecords(fragment: TimelineFragment, messageInvoker: (String) -> Unit) {
        // With no tab id, no tab records are deleted; the pinned-record step below still runs.
        fragment.pagerFragmentViewModel.tabIdOrCreate?.let {
            // Blocks the calling thread, an IO thread here, until deletion finishes.
            runBlocking {
                val fennoRiaActivity = fragment.fennoRiaActivity ?: return@runBlocking
                val databaseRepository = fennoRiaActivity.databaseRepository ?: return@runBlocking
                databaseRepository.deleteOldTabRecords(it, null, messageInvoker)
            }
        }

        // For a user-tweet pane, pinned records for that pane's screen name are also removed.
        if (fragment.paneInfo.type == PaneType.TW_USER_TWEET) {
            fragment.fennoRiaActivity?.databaseRepository?.deleteOldUserPinnedTweetRecords(fragment.paneInfo.param.screenName)
        }
    }

    fun start() {
        f.coroutineTarget.launch {
            logger.dd("start")
            try {
                // Created before the caches are cleared, so a later account change can be
                // detected.
                val detector = AccountChangeDetector(f.accountProvider)
                f.pagerFragmentViewModel.progressDialog("Loading...") {
                    FragmentCoroutineUtil.networkLoadingWithPagerClear(f.viewModel) {
                        withContext(Dispatchers.IO) {
                            // Runs on IO, so the runBlocking inside deleteCaches leaves the main
                            // thread free.
                            deleteCaches(f, it)
                        }
                    }
                }
                logger.dd("done, start after logic")
                if (detector.isAccountIdChanged) {
                    // アカウント追加や変更操作があった場合は何もしない
                    return@launch
                }
                // yield throws CancellationException if the job was cancelled, which the catch
                // below hands to handleException.
                yield()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
                return@launch
            }
            try {
                // Emptied and redrawn before doReload, so the list starts from nothing.
                f.viewModel.statusListOperator.clear()
                f.viewModel.notifyListDataChanged()
                f.setSwipeRefreshLayoutRefreshing(false)

                logger.dd("** 削除完了後のリロード開始")
                f.doReload()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
