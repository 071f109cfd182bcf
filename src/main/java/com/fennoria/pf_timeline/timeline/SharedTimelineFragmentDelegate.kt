/*
 * Holds lifecycle and loading logic shared by pager timeline fragments, working on the fragment f
 * and its TimelineFragmentViewModelImpl. It cancels a running job, tells callers to retry while a
 * job runs or the list UI is not yet built, saves scroll info on pause, and redraws visible rows
 * whose user changed. viewModel.dbLoadState is the shared gate for the initial DB load.
 * startInitialDBLoader moves it to Preparing for a deferred load, and onStopLogic puts Running or
 * Preparing back to NotYet. The deferred coroutine runs only if the state is still Preparing when
 * its delay ends, so a stop in that window cancels it and the next start can begin again.
 */
package com.fennoria.pf_timeline.timeline

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.DBLoadState
import com.fennoria.core_fediverse.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MkyNotificationListData
import com.fennoria.core_fediverse.listdata.MkyUserListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.listdata.MstUserListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.timeline_renderer_api.TimelineAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class SharedTimelineFragmentDelegate (
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineFragmentViewModelImpl,
) : KoinComponent {
    val logger by lazy { f.logger }

    private val pagerFragmentViewModel by lazy { f.pagerFragmentViewModel }

    /**
     * Does nothing unless a job is running. Otherwise it drops the job info, stops the refresh
     * spinner, and resets pager rows so they count as not loaded. It then redraws the list and
     * ends the loading display in the bottom toolbar.
     */
    fun doCancelTask() {
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            return
        }
        pagerFragmentViewModel.clearCurrentJobInfo()
        f.setSwipeRefreshLayoutRefreshing(false)
        // local変数ListDataの状態をクリアーして、まだロードされてない事にする
        viewModel.mStatusList.forEach {
            // Only TW_PAGER rows still flagged as loading are reset, and other rows keep their
            // state.
            if (it.type == ListData.Type.TW_PAGER && it.pagerLoading) {
                it.pagerLoading = false
            }
        }
        // 表示を更新
        viewModel.notifyListDataChanged()
        // BottomToolbarによるステータス表示終了
        f.mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    // 再読み込み必要かチェックして必要なら true を返す
    fun isNeedRetry(): Boolean {
        // Checks run in order, and the first hit returns true. False means no job is running and
        // the list UI is laid out.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // =========================================================
            // 取得中系処理中のため今回は処理しない
            // =========================================================
            logger.dd("通信中なのでリトライ")
            return true
        }
        // 一度もリスト構築していない場合はnullの場合あり
        // UIを構築してから呼び出す
        if (f.mSwipeRefreshLayout == null) {
            logger.dd("UI構築中なのでリトライ(1)")
            return true
        }
        // onResumeの時点では、UIが構築されていない可能性あり
        if (viewModel.statusListSize > 0 &&
            f.mRecyclerViewPresenter.layoutManager.findFirstCompletelyVisibleItemPosition() == -1) {
            logger.dd("UI構築中なのでリトライ(2)")
            return true
        }

        return false
    }

    fun onDestroyLogic() {
        logger.dd("■", viewModel.logDumpText)

        // リスナーをクリア
        f.mRecyclerViewPresenter.clearOnScrollListeners()
    }

    fun onPauseLogic() {
        logger.dd("■", "start")
        // Saves the scroll position every time the fragment pauses, passing false to
        // saveScrollInfo.
        SaveScrollInfoUseCase(f, viewModel).saveScrollInfo(false)
        logger.dd("■", "done")
    }

    fun onStopLogic() {
        logger.dd("■", viewModel.logDumpText)

        // DBロード処理キャンセル
        val state = viewModel.dbLoadState.state
        // Only a load in flight or still scheduled is rolled back. Turning Preparing into NotYet
        // makes a pending delayed load in startInitialDBLoader skip itself, and NotYet lets the
        // next start run again. NotYet and Done are left as they are.
        when (state) {
            DBLoadState.State.Running,
            DBLoadState.State.Preparing -> {
                logger.dd("dbLoadStateを戻す")
                viewModel.dbLoadState.setNotYet()
            }
            else -> {
                // no op
            }
        }
    }

    /**
     * A null id list, a null adapter or an empty list does nothing. Each visible index is looked
     * up in mStatusList, and indexes past its end are skipped. A row matches by its own author or
     * its reblogged/renoted author, by a user row's id, or by the notification's account or user
     * id.
     */
    fun onUpdatedUserIds(updatedUserIds: List<String>?, pagerAdapter: TimelineAdapter?) {
        if (updatedUserIds == null) return
        val adapter = pagerAdapter ?: return
        if (updatedUserIds.isNotEmpty()) {
            try {
                val updatedIds = HashSet(updatedUserIds)
                val visibleIndexes = adapter.getVisibleIndexes()

                // 表示中のユーザーIDセットに含まれていたら再描画する
                var firstIndex = -1
                var lastIndex = -1
                // Keeps the first and last matching index in visit order so that one range notify
                // covers every match. If visible indexes 3..8 are visited in ascending order and 4
                // and 7 match, first is 4 and last is 7. Rows 5 and 6 are then redrawn too.
                fun reserveIndex(index: Int) {
                    if (firstIndex < 0) {
                        // 以降は更新処理しないように
                        firstIndex = index
                    }
                    lastIndex = index
                }
                visibleIndexes.forEach { index ->
                    val listData = viewModel.mStatusList.getOrNull(index) ?: return@forEach
                    if (listData is MstStatusListData) {
                        val status = listData.status
                        if (updatedIds.contains(status?.account?.id) || updatedIds.contains(status?.reblog?.account?.id)) {
                            logger.dd("(MstStatusListData)更新対象のユーザーが含まれているので再描画する[${status?.account?.id}]")
                            reserveIndex(index)
                        }
                    } else
                    if (listData is MstUserListData) {
                        listData.user.let { user ->
                            if (updatedIds.contains(user.id)) {
                                logger.dd("(MstUserListData)更新対象のユーザーが含まれているので再描画する[${user.id}]")
                                reserveIndex(index)
                            }
                        }
                    } else
                    if (listData is MkyNoteListData) {
                        val note = listData.note
                        if (updatedIds.contains(note?.userId) || updatedIds.contains(note?.renote?.userId)) {
                            logger.dd("(MkyNoteListData)更新対象のユーザーが含まれているので再描画する[${note?.userId}]")
                            reserveIndex(index)
                        }
                    } else
                    if (listData is MkyUserListData) {
                        listData.user.let { user ->
                            if (updatedIds.contains(user.id)) {
                                logger.dd("(MkyUserListData)更新対象のユーザーが含まれているので再描画する[${user.id}]")
                                reserveIndex(index)
                            }
                        }
                    } else
                    if (listData is MstNotificationListData) {
                        val notification = listData.notification
                        if (updatedIds.contains(notification?.account?.id)) {
                            logger.dd("(MstNotificationListData)更新対象のユーザーが含まれているので再描画する[${notification?.account?.id}]")
                            reserveIndex(index)
                        }
                    } else
                    if (listData is MkyNotificationListData) {
                        val notification = listData.notification
                        if (updatedIds.contains(notification?.userId)) {
                            logger.dd("(MkyNotificationListData)更新対象のユーザーが含まれているので再描画する[${notification?.userId}]")
                            reserveIndex(index)
                        }
                    }
                }
                if (firstIndex >= 0 && lastIndex >= 0) {
                    logger.dd("再描画する[$firstIndex, $lastIndex]")
                    // The count is inclusive: for 4..7 it is 7 - 4 + 1 = 4 items.
                    adapter.notifyItemRangeChanged(firstIndex, lastIndex - firstIndex + 1)
                }
            } catch (e: Exception) {
                // An exception while matching or notifying is only logged, so the update is
                // dropped without reaching the caller.
                logger.ee(e)
            }
        }
    }

    /**
     * The load proceeds only from NotYet and only when an account is logged in.
     */
    fun startInitialDBLoader(dbLoadState: DBLoadState, doStartInitialDBLoader: () -> Unit) {
        when (dbLoadState.state) {
            DBLoadState.State.NotYet -> {
                // no op
            }
            DBLoadState.State.Done -> {
                logger.dd( "DBロード済みなのでロードキャンセル")
                return
            }
            DBLoadState.State.Running -> {
                logger.dd("DBロード中なのでロードキャンセル")
                return
            }
            DBLoadState.State.Preparing -> {
                logger.dd("DBロード予約中なのでロードキャンセル")
                return
            }
        }

        if (!f.accountProvider.isAlreadyLogin()) {
            // do not load: 未認証の可能性があるので、なにもしない
            logger.dd("未認証なのでDBロードしない")
            return
        }

        if (f.isCurrentFragment()) {
            // 現在ページの場合は追いつきで読み込む
            logger.dd("CurrentFragmentなので遅延少なめでDBローダー開始")
            // viewLifecycleOwner.lifecycleScope cancels this coroutine if the view is destroyed
            // during the delay.
            f.viewLifecycleOwner.lifecycleScope.launch {
                // post { ... } で挟む
                delay(10)
                doStartInitialDBLoader()
            }
        } else {
            // 一定時間後に実行(既に読み込み済みなら読み込みしない)
            dbLoadState.setPreparing()
            logger.dd("CurrentFragmentではないので遅延する: preparing doStartInitialDBLoader")
            f.viewLifecycleOwner.lifecycleScope.launch {
                delay(300)
                if (dbLoadState.state == DBLoadState.State.Preparing) {
                    // Going back to NotYet before the call leaves the state as it would be for a
                    // first start.
                    dbLoadState.setNotYet()
                    doStartInitialDBLoader()
                } else {
                    // Reached when onStopLogic, or anything else, changed the state during the 300
                    // ms wait.
                    logger.dd("cancel [$dbLoadState]")
                }
            }
        }
    }

    /**
     * Returns true whenever the pane is DB-storable and mLastLoadedTime is not positive, meaning
     * no load time is known yet. False means a time is known or the pane is not DB-storable. A
     * true result means this call handled the case, whether or not a load was started.
     */
    fun startInitialDBLoaderIfNotLoadedYet(doStartInitialDBLoader: () -> Unit): Boolean {
        if (f.paneInfo.isDBStorableType() && pagerFragmentViewModel.mLastLoadedTime <= 0) {
            logger.dd("前回の取得時刻が不明なのでオートリロードキャンセル(DBロード前など)" +
                    ", lastLoadedTime[${pagerFragmentViewModel.mLastLoadedTime}]" +
                    ", dbLoadState[${viewModel.dbLoadState}]"
            )
            when {
                // A load already running or scheduled will fill the list, so nothing is started
                // here.
                viewModel.dbLoadState.isRunningOrPreparing() -> {
                    logger.dd("DBロード中なので終了" +
                            ", dbLoadState[${viewModel.dbLoadState}]")
                }
                // An empty list with no load in progress gets a fresh initial DB load. A non-empty
                // list with an unknown time falls through and does nothing.
                viewModel.statusListSize == 0 -> {
                    logger.dd("DBロード中にホームボタン押下でバックグラウンドに移動していたパターンっぽい -> 自動ロードする" +
                            ", dbLoadState[${viewModel.dbLoadState}]")
                    doStartInitialDBLoader()
                }
                else -> {
                    // no op
                }
            }
            return true
        }
        return false
    }
}
