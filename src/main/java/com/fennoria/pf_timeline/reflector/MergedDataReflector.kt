/*
 * Applies a merged fetch result to the on-screen timeline. It rebuilds the displayed list,
 * notifies listeners, sets the scroll position, updates the unread position and saves the scroll
 * info. `reflectMergedDataToList` runs those steps in that fixed order and is synchronized on the
 * instance, so concurrent calls cannot interleave. The scroll handling depends on which pager
 * produced the data and on the ScrollPosType given at construction.
 */
package com.fennoria.pf_timeline.reflector

import android.content.Context

import com.fennoria.core.repository.MergeResult
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain.ScrollPosTypeForGapFetch
import com.fennoria.domain.ScrollPosTypeForNewFetch
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.StatusListOperationDelegate
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_timeline.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.shared_core.util.UsedPagerType.Gap
import com.fennoria.shared_core.util.UsedPagerType.InitialOrFollowing
import com.fennoria.shared_core.util.UsedPagerType.Previous

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class MergedDataReflector(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineFragmentViewModelImpl,
    private val scrollPosType: ScrollPosType
) {

    private val logger: MyLogger = f.logger
    private val statusListOperator: StatusListOperationDelegate = viewModel.statusListOperator
    /**
     * Captured once at construction and may be null if the fragment had no activity then. This
     * same value is later passed to `restoreScrollPos` and `dipToPixel`.
     */
    private val context: Context? = f.activity
    private val mRecyclerViewPresenter: RecyclerViewPresenter = f.mRecyclerViewPresenter

    // statusList からすべての表示要素を追加し直してフルリロード
    private fun reflectMergedData(
        statusList: LinkedList<ListData>,
        statusListOperator: StatusListOperationDelegate
    ) {
        // This is a full reload: the displayed list ends up in exactly the order of `statusList`.
        statusListOperator.clear()

        statusList.forEach {
            statusListOperator.add(it)
        }

        // 最終行以降にダミー要素を少量追加
        statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
    }

    private fun setOrRestoreScrollPos(
        pagerType: UsedPagerType,
        insertStartIndex: Int,
        lastInsertedItemIndex: Int,
        si: RecyclerViewScrollInfoHelper.ScrollInfo,
        ts: Long
    ) {
        logger.dd("pagerType[$pagerType], insertStartIndex[$insertStartIndex], lastInsertedItemIndex[$lastInsertedItemIndex], scrollPosType[$scrollPosType], si[$si]")

        when (pagerType) {
            InitialOrFollowing -> {
                when (scrollPosType.toForNew) {
                    ScrollPosTypeForNewFetch.Top -> {
                        // Top places the first inserted item at the top with zero offset, showing
                        // the newest fetched data first.
                        mRecyclerViewPresenter.scrollToPositionWithOffset(insertStartIndex, 0)
                        logger.ddWithElapsedTime("[{elapsed}ms]: 新着データ取得, moved[$insertStartIndex]", ts)
                    }
                    ScrollPosTypeForNewFetch.Bottom -> {
                        // Bottom and Keep both restore the scroll info captured before the merge,
                        // so in this code they behave the same.
                        mRecyclerViewPresenter.restoreScrollPos(context, si)
                        logger.ddWithElapsedTime(
                            "[{elapsed}ms]: 初期ロードまたは上側データ取得, restored scroll pos",
                            ts
                        )
                    }
                    ScrollPosTypeForNewFetch.Keep -> {
                        mRecyclerViewPresenter.restoreScrollPos(context, si)
                        logger.ddWithElapsedTime(
                            "[{elapsed}ms]: 初期ロードまたは上側データ取得, restored original scroll pos",
                            ts
                        )
                    }
                }
            }
            Previous -> {
                mRecyclerViewPresenter.restoreScrollPos(context, si)
                logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", ts)
            }
            Gap -> {
                when (scrollPosType.toForGap) {
                    ScrollPosTypeForGapFetch.Top -> {
                        // 下スクロール前の位置
                        mRecyclerViewPresenter.restoreScrollPos(context, si)
                        logger.ddWithElapsedTime("[{elapsed}ms]: gap, restored scroll pos", ts)
                    }
                    ScrollPosTypeForGapFetch.ConfirmEachTime, ScrollPosTypeForGapFetch.Bottom -> {
                        // 取得した末尾へ
                        val move = lastInsertedItemIndex - 1
                        val offset = TkUtil.dipToPixel(context, 38)
                        mRecyclerViewPresenter.scrollToPositionWithOffset(move, offset)
                        logger.ddWithElapsedTime("[{elapsed}ms]: gap, moved to last pos in new tweets[$move][$offset]",
                            ts)
                    }
                }
            }
        }
    }

    private fun updateLastUnreadItemIndex(
        pagerType: UsedPagerType,
        lastInsertedItemIndex: Int,
        insertedCount: Int,
        ts: Long
    ) {
        logger.dd("pagerType[$pagerType], lastInsertedItemIndex[$lastInsertedItemIndex], insertedCount[$insertedCount]")

        // 「最後に読んだ位置」の更新
        var unreadIndexToReflect = lastInsertedItemIndex
        // For InitialOrFollowing, new items arrive above the old ones, so the previous unread
        // index shifts down by the inserted count. Example: index 5 with 3 inserted gives 8. For
        // Gap, lastInsertedItemIndex is used as is.
        if (pagerType == InitialOrFollowing) {
            unreadIndexToReflect = viewModel.mLastUnreadItemIndex + insertedCount
        }
        // For Previous, the unread index and the unread count are left unchanged.
        if (pagerType == InitialOrFollowing || pagerType == Gap) {
            // Gap も同じ扱いとする
            viewModel.mLastUnreadItemIndex = unreadIndexToReflect
            logger.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[$unreadIndexToReflect]", ts)
            // The same index is published as this pane's unread count.
            f.mainActivityViewModel.setUnreadCount(f.paneInfo, unreadIndexToReflect)
        }
    }

    @Synchronized
    fun <T> reflectMergedDataToList(
        result: MergeResult<T>,
        statusList: LinkedList<ListData>,
        si: RecyclerViewScrollInfoHelper.ScrollInfo
    ) {
        val ts = System.currentTimeMillis()

        reflectMergedData(statusList, statusListOperator)
        // Listeners are notified after the rebuild, so they see the new contents. It also comes
        // before scrolling, so the target positions refer to the new rows.
        viewModel.notifyListDataChanged()
        logger.ddWithElapsedTime("[{elapsed}ms]: notify", ts)

        setOrRestoreScrollPos(
            result.usedPagerType,
            result.insertStartIndex,
            result.lastInsertedItemIndex,
            si,
            ts
        )
        logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", ts)

        logger.dd("lastInsertedItemIndex[${result.lastInsertedItemIndex}]")

        updateLastUnreadItemIndex(
            result.usedPagerType,
            result.lastInsertedItemIndex,
            result.insertedCount,
            ts
        )

        // scroll info save
        SaveScrollInfoUseCase(f, viewModel).saveScrollInfo(true)
    }
}
