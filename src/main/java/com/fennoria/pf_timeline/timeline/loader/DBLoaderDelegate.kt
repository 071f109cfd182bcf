package com.fennoria.pf_timeline.timeline.loader

import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRecordToListDataConverter
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.RestorePositionDetector
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline.timeline.TimelineFragment
import com.fennoria.pf_timeline.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline.util.DBLoaderUtil
import com.fennoria.shared_core.util.AccountChangeDetector

import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class DBLoaderDelegate(
    val viewModel: TimelineFragmentViewModelImpl,
    val mainActivityViewModel: MainActivityViewModelImpl,
    private val f: PagerFragmentImpl
) : KoinComponent {
    val logger: MyLogger = viewModel.logger
    val pagerFragmentViewModel: PagerFragmentViewModelImpl = viewModel.pagerFragmentViewModel
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo
    val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val accountProvider: AccountProvider by inject()
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val tabRecordToListDataConverter: TabRecordToListDataConverter by inject()

    private lateinit var accountChangeDetector: AccountChangeDetector

    var mUnreadDataId: DataId? = null

    private fun getLoadStartIndex(
        allDataList: List<TabRecord>,
        baseCount: Int,
        lastUnreadDataId: String?
    ): Int {
        var cursor = 0
        if (lastUnreadDataId?.isNotEmpty() == true) {
            //・アンカーDID以上の位置で10引いた位置(最低でも先頭)からCURSOR_NUM件読み込む
            for (index in 0 until baseCount) {
                val status = allDataList[index]
                if (status.did.did == lastUnreadDataId) {
                    cursor = index - 10
                    if (cursor < 0) {
                        cursor = 0
                    }
                    break
                }
            }
        }
        return cursor
    }

    private suspend fun initialDelay() {
        logger.dd("delaying...")
        delay(300)
        logger.dd("start")
    }

    private fun restoreOriginalDidIfMisskey(tabId: TabId, dataId: Long): DataId {
        return if (pagerFragmentViewModel.paneType.serviceType.isMisskey) {
            // Misskeyの場合は元のIDに復帰させる
            val misskeyIdConverter = MisskeyIdConverter(logger)
            DataId(misskeyIdConverter.lookupMisskeyIdFromLongId(tabId, dataId))
        } else {
            DataId(dataId)
        }
    }

    suspend fun execute(block: suspend () -> Boolean) {
        // 多重実行防止
        if (!viewModel.dbLoadState.setRunning()) {
            logger.ww("多重実行防止のため終了")
            return
        }

        try {

            accountChangeDetector = AccountChangeDetector(accountProvider)

            initialDelay()

            // 実行
            if (!block()) {
                return
            }

            viewModel.dbLoadState.setDone()
            logger.dd("終了")
        } catch (e: CancellationException) {
            logger.ww("cancellation detected: [" + e.message + "]")
        }
    }

    suspend fun<T> load(loader: suspend () -> T): T {
        return FragmentCoroutineUtil.dbLoading(
            pagerFragmentViewModel,
            {
                // onCancel
                logger.dd("キャンセルされたので再実行用に NotYet に戻しておく")
                viewModel.dbLoadState.setNotYet()
            },
            {
                // dbLoad
                withContext(Dispatchers.Default) {
                    logger.dd("start, dbLoadState[" + viewModel.dbLoadState + "]")

                    // DB復元前に少し遅延
                    pagerFragmentViewModel.delayForInitialDBLoad(mainActivityViewModel)

                    // DB読み込み
                    loader()
                }
            }
        ).also {
            // 直前の読み込みからの時間
            val elapsedSecSinceLastLoaded = pagerFragmentViewModel.elapsedSecSinceLastLoaded
            logger.dd("elapsed[" + elapsedSecSinceLastLoaded + "sec]")
        }
    }

    suspend fun loadRawRecords(
        allDataList: List<TabRecord>,
        baseCount: Int,
        rowType: RowType,
        storeLogic: (String, String) -> Unit
    ) {
        val cursor = getLoadStartIndex(allDataList, baseCount, mUnreadDataId?.did)
        logger.dd("load start cursor[" + cursor + "]")
        yield()

        val CURSOR_NUM = 20
        loadRawRecordsAfterIndex(allDataList, cursor, CURSOR_NUM, rowType, storeLogic)
    }

    fun loadRawRecordsAfterIndex(
        allDataList: List<TabRecord>,
        cursor: Int,
        WINDOW_SIZE: Int,
        rowType: RowType,
        storeLogic: (String, String) -> Unit
    ) {
        val idList = DBLoaderUtil.getDidOfFirstNItem(allDataList, cursor, WINDOW_SIZE)
        if (idList.size > 0) {
            val startTimeMs = System.currentTimeMillis()
            val size = rawDataRepository.loadRawJsonList(rowType, idList, storeLogic)
            logger.ddWithElapsedTime(
                "raw_data, loaded raw data[" +
                        mPaneInfo.tabKey + "] [" + size + "items] elapsed[{elapsed}ms]",
                startTimeMs
            )
        }
    }

    fun loadUnreadDataId(tabId: TabId) {
        mUnreadDataId = restoreOriginalDidIfMisskey(tabId, tabDataStore.getUnreadDataId(tabId))
        logger.dd("loaded unread did: mUnreadDataId[" + mUnreadDataId + "] tabId[" + tabId + "] elapsed[{elapsed}ms]")
    }

    fun reflectToTimeline(allDataList: List<TabRecord>, anyStatusMap: AnyStatusMap) {
        val startTimeMs = System.currentTimeMillis()

        // ステータス追加
        try {
            tabRecordToListDataConverter.convert(allDataList, viewModel.mStatusList, viewModel.mLoadedIdSet, anyStatusMap)
        } catch (e: Exception) {
            logger.ee(e)
        }

        logger.ddWithElapsedTime(
            "TabRecords to ListData: {elapsed}ms " +
                    "[" + allDataList.size + "objects] list[" + viewModel.statusListSize + "]", startTimeMs
        )

        // TW_SEARCH_NEXT_QUERYが無い場合、公式アプリで開くボタンを追加
        if (mPaneInfo.type == PaneType.TW_SEARCH) {
            // NEXTがないときだけ最後に公式アプリ起動ボタンを挿入
            if (viewModel.statusListSize == 0
                || viewModel.mStatusList.last().type != ListData.Type.TW_SEARCH_NEXT_QUERY
            ) {
                viewModel.statusListOperator.add(
                    FunctionButtonListData(
                        FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP
                    )
                )
            }
        }

        viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)

        // 再描画
        viewModel.notifyListDataChanged()
    }

    fun reflectToTimelineWithReplaceKeepPosition(
        allDataList: List<TabRecord>?,
        anyStatusMap: AnyStatusMap,
        f: PagerFragmentImpl
    ) {
        if (allDataList != null && allDataList.isNotEmpty()) {
            // DBがあるときだけ表示

            // スクロール位置保存
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            val timePassedSinceActivityStarted = System.currentTimeMillis() - mainActivityViewModel.mActivityStartedAt
            val mLastRecyclerViewDataId = viewModel.mLastRecyclerViewDataId
            logger.dd(
                "getScrollInfo[" + scrollInfo + "], Activity起動からの経過時間[" + timePassedSinceActivityStarted + "ms]" +
                        ", viewModel.mLastRecyclerViewDataId[" + mLastRecyclerViewDataId + "]"
            )
            if (timePassedSinceActivityStarted < 1000 &&
                viewModel.mLastRecyclerViewDataId != null &&
                scrollInfo.pos == 0 && scrollInfo.y == 0
            ) {
                logger.dd(" スクロール位置が先頭だが Activity からの復帰直後なのでスクロール位置の復帰処理が行われていない可能性があるため、そちらを採用する")
                scrollInfo.firstVisibleItemId = viewModel.mLastRecyclerViewDataId!!.did
            }

            // スクロール位置を保持したまま差し替え
            val beforeStatusListMap = viewModel.mStatusList.map { it.id to it.readStatus }.toMap()

            // 一括クリア
            logger.dd("▼自動更新からのDBロードなのでクリアして置き換える")
            viewModel.statusListOperator.clear()

            reflectToTimeline(allDataList, anyStatusMap)

            // 既読状態を引き継ぐ
            viewModel.mStatusList.forEach {
                val oldReadState = beforeStatusListMap[it.id]
                if (oldReadState != null) {
                    it.readStatus = oldReadState
                } else {
                    if (it.type == ListData.Type.TW_STATUS) {
                        it.readStatus = ListData.ReadStatus.Unread
                    }
                }
            }

            // スクロール位置復帰
            f.mRecyclerViewPresenter.restoreScrollPos(f.activity, scrollInfo)
            logger.dd("restored scroll pos: " + scrollInfo)
        } else {
            logger.ww("DBがないので処理不要(自動更新からのDBロードなので本来はあり得ないルート)")
        }
    }

    fun restoreDBLoadStateIfAccountIdChanged(): Boolean {
        if (accountChangeDetector.isAccountIdChanged) {
            logger.dd("再実行用にステータスを戻す dbLoadState[" + viewModel.dbLoadState + "]")
            viewModel.dbLoadState.setNotYet()
            return true
        }
        return false
    }

    fun restoreInitialPosition() {
        val mLastRecyclerViewDataId = viewModel.mLastRecyclerViewDataId
        val mLastUnreadDataId = mUnreadDataId
        logger.dd("mLastRecyclerViewDataId[" + mLastRecyclerViewDataId + "], mUnreadDataId[" + mLastUnreadDataId + "]")

        // 前回の終了時の位置を優先する
        if (viewModel.mLastRecyclerViewDataId != null) {
            mUnreadDataId = viewModel.mLastRecyclerViewDataId
        }

        if (mUnreadDataId != null) {
            // DIDあり ⇒ 位置復帰
            logger.dd("初期位置復帰 did=" + mUnreadDataId)

            val mRestoreScrollBaseId = mUnreadDataId?.did ?: ""
            viewModel.setLastRecyclerViewPos(mRestoreScrollBaseId, viewModel.mLastRecyclerViewY)

            restoreInitialPositionIn()
        }
    }

    fun restoreInitialPositionFromDB() {
        val tabId = pagerFragmentViewModel.tabIdOrCreate
        if (tabId  == null) {
            return
        }
        loadUnreadDataId(tabId)

        restoreInitialPositionIn()
    }

    fun restoreInitialPositionIn() {
        if (f.mSwipeRefreshLayout == null) {
            logger.ww("RecyclerView生成前のためスクロール位置復帰不可")
            return
        }
        val pos = RestorePositionDetector.findRestorePosition(viewModel.mStatusList, mUnreadDataId?.did ?: "", logger)
        if (pos >= 0) {
            logger.dd("DBロード後のスクロール位置復帰 pos[" + pos + "] did[" + mUnreadDataId + "]")
            val offset = TkUtil.dipToPixel(f.activity, 38) // オフセット指定
            f.mRecyclerViewPresenter.scrollToPositionWithOffset(pos, offset)
            val id = mUnreadDataId?.did ?: ""
            viewModel.setLastRecyclerViewPos(id, offset)

            // 最終未読位置更新
            if (f is TimelineFragment) {
                viewModel.mLastUnreadItemIndex = pos
                mainActivityViewModel.setUnreadCount(mPaneInfo, pos)
                logger.dd("未読位置更新[" + viewModel.mLastUnreadItemIndex + "]")

                // 既読状態を更新
                for (i in 0 until viewModel.mLastUnreadItemIndex) {
                    viewModel.mStatusList[i].readStatus = ListData.ReadStatus.Unread
                }
            }
        } else {
            logger.ee("DBロード後のスクロール位置復帰 => 失敗 did[" + mUnreadDataId + "], count[" + viewModel.mStatusList.size + "]")
        }
    }

    suspend fun startInitialFetcher() {
        logger.dd("done : DBがないので自動ロードする")

        // 少し待ってから自動ロード
        delay(100)

        logger.dd("自動ロード開始")

        // ProgressBar表示＆自動更新開始
        f.setSwipeRefreshLayoutRefreshing(true)
        f.onRefresh()
    }

    fun startNewDataFetcher() {
        viewModel.viewModelScope.launch {
            delay(300)
            if (f.isCurrentFragment()) {
                logger.dd("オートリロード開始(仮想タブ切替)")
                f.onActivatedOnViewPagerCompat()
            } else {
                logger.dd("カレントタブではないのでオートリロードしない")
            }
        }
    }

}
