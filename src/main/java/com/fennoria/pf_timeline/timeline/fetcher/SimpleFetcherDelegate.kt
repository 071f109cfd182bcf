/*
 * Fetches and merges timeline data through a caller-supplied service, then applies the merge
 * result to the displayed list while keeping the scroll position. The secondary constructor takes
 * a TimelineFragment and uses its own view model. The flow runs in a fixed order: snapshot the
 * list, load over the network, record the load time, read the scroll position, reflect the merge,
 * then signal that the unread count changed. Failures are rethrown unchanged while the activity is
 * in the foreground. Otherwise they become a CancellationException, so the coroutine ends as
 * cancelled.
 */
package com.fennoria.pf_timeline.timeline.fetcher

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline.reflector.MergedDataReflector
import com.fennoria.pf_timeline.timeline.TimelineFragment
import com.fennoria.pf_timeline.timeline.TimelineFragmentViewModelImpl
import kotlinx.coroutines.yield
import java.util.LinkedList
import java.util.concurrent.CancellationException

class SimpleFetcherDelegate<T>(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineFragmentViewModelImpl
) {
    private val pagerFragmentViewModel = viewModel.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    constructor(f: TimelineFragment) : this(f, f.viewModel)

    suspend fun fetchAsync(
        fetchScrollPositionType: ScrollPosType,
        listDataType: ListData.Type,
        service: suspend (LinkedList<ListData>) -> MergeResult<T>
    ): MergeResult<T> {
        try {
            // The list is copied once so that the service and the reflector both work from the
            // list as it was before the fetch, even if mStatusList changes while the network call
            // is running.
            val baseStatusList = LinkedList<ListData>(viewModel.mStatusList)
            val mergeResult = FragmentCoroutineUtil.networkLoadingWithPagerClear(viewModel, listDataType) {
                service(baseStatusList)
            }
            logger.dd("fetch and save done")

            pagerFragmentViewModel.setLastLoadedTime()
            // Suspends so other coroutines can run, and throws if this coroutine was cancelled
            // during the load, before any view is touched.
            yield()

            // スクロール位置
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$scrollInfo]")

            // update views
            val elapsed = System.currentTimeMillis()
            val reflector = MergedDataReflector(f, viewModel, fetchScrollPositionType)
            reflector.reflectMergedDataToList(mergeResult, baseStatusList, scrollInfo)
            logger.ddWithElapsedTime("reflected to the list [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]", elapsed)

            f.mainActivityViewModel.unreadCountUpdated.call()

            logger.dd("UI Updated [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]")

            return mergeResult
        } catch (throwable: Throwable) {
            logger.ee("catch")
            logger.ee(throwable)
            val fennoRiaActivity = f.fennoRiaActivity
            // A null activity counts as background.
            if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
                throw throwable
            } else {
                logger.ww("バックグラウンドなので終了する")
                throw CancellationException("activity is background")
            }
        }
    }
}
