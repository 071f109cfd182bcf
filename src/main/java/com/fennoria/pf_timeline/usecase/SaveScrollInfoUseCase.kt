package com.fennoria.pf_timeline.usecase

import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline.timeline.TimelineFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class SaveScrollInfoUseCase(
    val f: PagerFragmentImpl,
    val viewModel: TimelineFragmentViewModelImpl
) : KoinComponent {

    /**
     * The injection is lazy, so parametersOf(logger) is only evaluated on first use, after logger
     * below has been assigned.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val logger: MyLogger = f.logger
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel

    fun saveScrollInfo(isAsync: Boolean) {
        val startTime = System.currentTimeMillis()

        // 最初の表示項目から順に有効なidを探して保存する
        val recyclerView: RecyclerView = f.mRecyclerViewPresenter.mRecyclerView
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // Gives -1 when nothing is visible; the loop then never runs and only the failure is
        // logged.
        var pos = layoutManager.findFirstVisibleItemPosition()
        while (pos >= 0 && pos < viewModel.mStatusList.size) {
            val item: ListData = viewModel.mStatusList[pos]
            var did: String = item.id
            if (pos == 0) {
                val statusListData = item as? StatusListData
                // A pinned tweet at position 0 is stored as did "0" instead of its own id.
                if (statusListData != null && statusListData.pinnedTweet) {
                    logger.dd("固定ツイートなので did=0 を保存する")
                    did = "0"
                }
            }
            // Rows whose id is "-1" have no usable id, so the search moves on to the next row. The
            // saved pixel offset is the top of child 0, or 0 when no child is laid out.
            if (did != (-1L).toString()) {
                // 有効なdidをみつけたので座標とともに保存
                viewModel.setLastRecyclerViewPos(
                    did,
                    if (recyclerView.childCount > 0) recyclerView.getChildAt(0).top else 0
                )

                // Media tabs keep the position only in the view model, never in the DB.
                if (f.paneInfo.param.isUserTweetMediaTab) {
                    logger.dd("メディアタブなのでスクロール位置をDB保存しない")
                } else {
                    saveUnreadPosToDB(isAsync, pos)
                }
                // The first row with a valid id ends the search.
                return
            }
            logger.ww("スクロール位置保存 => 失敗:did is -1, pos[$pos]")
            pos++
        }
        val elapsedStr = "elapsed[{elapsed}ms]"
        logger.wwWithElapsedTime("スクロール位置保存 => 対象不明 did[${viewModel.mLastRecyclerViewDataId}] pos[$pos] size[${viewModel.mStatusList.size}], $elapsedStr", startTime)
    }

    /**
     * Only tabs with a tabKey are persisted. The stored id comes from the view model, set just
     * before, not from pos.
     */
    private fun saveUnreadPosToDB(isAsync: Boolean, pos: Int) {
        // スクロール位置をDBに保存する
        if (pagerFragmentViewModel.paneInfo.tabKey == null) {
            logger.dd("スクロール位置保存 => タブ化対象外なので保存不要")
            return
        }
        val tabId = pagerFragmentViewModel.tabIdOrCreate
        if (tabId != null) {
            // With no stored id this is empty, which falls back to 0 below.
            val did = viewModel.mLastRecyclerViewDataId?.did.orEmpty()
            // Misskey ids go through MisskeyIdConverter; other ids are parsed as numbers, with
            // non-numeric ids becoming 0.
            val longId =
                if (pagerFragmentViewModel.paneType.serviceType.isMisskey) {
                    MisskeyIdConverter(logger).misskeyIdToLongId(did)
                } else {
                    did.toLongOrNull() ?: 0L
                }
            if (isAsync) {
                // The write runs on Dispatchers.Default in viewModelScope, so it is cancelled if
                // the view model is cleared. The sync branch blocks the calling thread.
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    val startTime = System.currentTimeMillis()
                    tabDataStore.setAccountTabUnreadDataId(tabId, longId)
                    logger.ddWithElapsedTime("スクロール位置保存 => Saved(非同期) tabId[$tabId] did[$longId] pos[$pos] elapsed[{elapsed}ms]", startTime)
                }
                logger.dd("スクロール位置保存 => Requested tabId[$tabId] did[$longId]($did) pos[$pos]")
            } else {
                val startTime = System.currentTimeMillis()
                tabDataStore.setAccountTabUnreadDataId(tabId, longId)
                logger.ddWithElapsedTime("スクロール位置保存 => Saved(同期) tabId[$tabId] did[$longId]($did) pos[$pos] elapsed[{elapsed}ms]", startTime)
            }
        } else {
            logger.ww("スクロール位置保存 => 失敗:invalid tabId, tabKey[${pagerFragmentViewModel.paneInfo.tabKey}]")
        }
    }
}
