/*
 * Shows the main account's Misskey instance announcements in a dialog built on the shared timeline
 * adapter, and offers a long-click menu that dumps the raw announcement JSON. The dialog takes the
 * cached list from the view model, and setupStatusList flattens it into rows, putting a read
 * button after each unread announcement. Tapping that button swaps it for a loading row and calls
 * setAnnouncementAsRead, which posts to the server and then requests a reload. The reloaded list
 * comes back through the view model observer, which rebuilds the same statusList in place, while a
 * polling loop redraws emoji animation until the dialog is dismissed.
 */
package com.fennoria.main.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.listdata.MkyAnnouncementListData
import com.fennoria.core_fediverse.listdata.MkyPagerListData
import com.fennoria.core_fediverse.repository.MkyAnnouncementsRepository
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R
import com.fennoria.main.R as MainR
import com.fennoria.common.R as CommonR
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.entity.Announcements
import org.json.JSONArray
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.LinkedList
import kotlin.math.min

class ShowMkyInstanceAnnounceDialogPresenter(
    val tp: FennoRia
) : KoinComponent {
    private val logger = tp.logger
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    /**
     * Read once when the presenter is built; every request and the adapter use this account.
     */
    val mainAccountIdWIN = tp.viewModel.accountProvider.getMainAccountIdWIN()
    /**
     * Makes the dialog window square from the smaller side of the application area. For example,
     * 1080x2000 in portrait gives 1080x1080, and 2000x1080 in landscape gives 1080 minus 32dp in
     * pixels.
     */
    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val area = DisplayUtil.getApplicationAreaSize(tp)

        val displayAreaWidth = area.x
        val displayAreaHeight = area.y

        val newSize = run {
            if (tp.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横画面では設定枠を広げすぎず高さに合わせる
                min(displayAreaWidth, displayAreaHeight) -
                        TkUtil.dipToPixel(tp, 32)
            } else {
                // 縦画面では設定枠を広げる
                min(
                    displayAreaWidth,
                    displayAreaHeight
                )
            }
        }
        // The window may be null until the dialog is shown, which is why the caller sizes it only
        // after show().
        dialog.window?.setLayout(
            newSize,
            newSize
        )
    }

    /**
     * The flag goes straight to loadJsonAsync: the "file" menu entry passes false and the "API"
     * entry passes true.
     */
    private fun dumpToJson(reload: Boolean) {
        tp.lifecycleScope.launch {
            try {
                val result = CoroutineUtil.progressDialog(tp, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val repository = MkyAnnouncementsRepository(mainAccountIdWIN, logger)
                        repository.loadJsonAsync(reload)
                    }
                }

                logger.dd("result size[" + result.length + "]")

                // 表示
                val alertDialog = createIconAlertDialogBuilderFromIconProvider(tp)
                // The result must be a JSON array. Any other text throws here and is reported by
                // the catch below, like a load failure.
                val json = JSONArray(result)
                // Indents by three spaces per level so the message text is readable.
                val prettyJson = json.toString(3)
                alertDialog.setMessage(prettyJson)
                alertDialog.setPositiveButton(CommonR.string.common_ok)
                alertDialog.show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(tp, e)
            }
        }
    }

    fun showLongClickMenu() {
        val alertDialog = createIconAlertDialogBuilderFromIconProvider(tp)
        alertDialog.setTitle(R.string.mst_announcements)
        alertDialog.setIcon(
            IconWithColor(TPIcons.serverAnnounceNotificationIcon).toDrawable(tp)
        )
        alertDialog.addMenu("JSONダンプ(ファイル)") {
            dumpToJson(false)
        }
        alertDialog.addMenu("JSONダンプ(API)") {
            dumpToJson(true)
        }
        alertDialog.setPositiveButton(CommonR.string.common_ok)
        alertDialog.show()
    }

    /**
     * Returns early only when read is exactly true, so a null read state still sends the request.
     * The request runs on the IO dispatcher inside a profiled wrapper. On success it waits 500 ms
     * and asks for a reload, whose new list reaches the dialog through its observer. On failure it
     * reports the error and calls restoreLogic back on the lifecycle scope.
     */
    private fun setAnnouncementAsRead(announcements: Announcements, restoreLogic: () -> Unit) {
        if (announcements.read == true) {
            logger.dd("already read")
            return
        }

        logger.dd("start: targetAnnouncement(${announcements.id})")

        tp.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val misskeyInstance =
                        Misskey4jUtil.getMisskeyInstance(mainAccountIdWIN, logger)
                    LastMisskeyRequestDelegate(logger).withProfile(
                        "/mk/read-announcement",
                        "readAnnouncement"
                    ) {
                        misskeyInstance.announcements().readAnnouncement(announcements.id)
                    }
                }
                delay(500L)
                tp.mainUseCaseProvider.reloadMisskeyAnnouncementsUseCase(tp)
            } catch (e: Throwable) {
                logger.ee(e)
                CoroutineUtil.showCommonErrorMessageToastOrDialog(tp, e)
                restoreLogic()
            }
        }
    }

    /**
     * Refills the caller's list in place, so an adapter holding that same list sees the new rows.
     * Announcements are sorted newest first, and a button row follows only those whose read is
     * false. For example, a newer unread A and an older read B give [A, button, B]. The click
     * handler relies on each button sitting directly after its announcement.
     */
    internal fun setupStatusList(statusList: LinkedList<ListData>, list: List<Announcements>) {
        statusList.clear()
        for (a in list.sortedByDescending { it.createdAt }) {
            statusList.add(MkyAnnouncementListData(a))

            logger.dd("${a.id}: read=${a.read}")
            if (a.read == false) {
                statusList.add(
                    FunctionButtonListData(FunctionButtonListData.FunctionButtonType.MKY_ANNOUNCEMENT_READ)
                )
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showInstanceAnnouncementsDialogIn(list: List<Announcements>) {
        val alertDialog = createIconAlertDialogBuilderFromIconProvider(tp)
        alertDialog.setTitle(R.string.mst_announcements)
        alertDialog.setIcon(
            IconWithColor(TPIcons.serverAnnounceNotificationIcon).toDrawable(tp)
        )

        // 表示データ
        val statusList = LinkedList<ListData>()
        setupStatusList(statusList, list)

        // コンテンツViewを生成する
        val inflater = tp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(MainR.layout.dialog_instance_announce, null)

        // リストビューの準備
        val recyclerView = view.findViewById<RecyclerView>(MainR.id.list)
        RecyclerViewUtil.setupRecyclerView(recyclerView, tp)

        // Adapterの生成
        val timelineAdapterConfig = TimelineAdapterConfig()
        // Only function-button rows react to clicks; other row types are just logged.
        timelineAdapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
            { listData, index, _ ->
                when (listData.type) {
                    ListData.Type.FUNCTION_BUTTON -> {
                        val functionButtonListData = listData as FunctionButtonListData
                        when (functionButtonListData.functionButtonType) {
                            FunctionButtonListData.FunctionButtonType.MKY_ANNOUNCEMENT_READ -> {
                                // By construction a button row never sits at index 0, because its
                                // announcement always comes first.
                                if (index < 0 || index >= statusList.size) {
                                    logger.ww("onClickRowListener.onClick, invalid index: $index")
                                    return@OnRowClickListeners
                                }
                                // The announcement that owns this button is the row just above it.
                                val data = statusList[index - 1]
                                if (data !is MkyAnnouncementListData) {
                                    logger.ww("onClickRowListener.onClick, invalid pos: $index")
                                    return@OnRowClickListeners
                                }

                                // ボタン表示をぐるぐる表示に切り替える
                                statusList[index] = MkyPagerListData(
                                    MkyPager(30, null, null),
                                    DataId("dummy")
                                ).apply {
                                    this.pagerLoading = true
                                }
                                recyclerView.adapter?.notifyItemChanged(index)

                                // On success nothing is restored here. The reload rebuilds the
                                // list, and the now-read announcement gets no button.
                                setAnnouncementAsRead(data.announcement) {
                                    // エラー時は元に戻す
                                    statusList[index] = FunctionButtonListData(
                                        FunctionButtonListData.FunctionButtonType.MKY_ANNOUNCEMENT_READ
                                    )
                                    recyclerView.adapter?.notifyItemChanged(index)
                                }
                            }
                            else -> {
                                logger.w("onClickRowListener.onClick, unknown functionButtonType: ${functionButtonListData.functionButtonType}")
                            }
                        }
                    }
                    else -> {
                        logger.w("onClickRowListener.onClick, unknown listData.type: ${listData.type}")
                    }
                }
            }
        )
        timelineAdapterConfig.enableMute = false //コンテンツミュートフラグ

        val adapter = timelineAdapterProvider.createTimelineAdapter(
            tp,
            null, mainAccountIdWIN,
            statusList,
            timelineAdapterConfig,
            logger,
            Theme.getCurrentTheme()
        )
        // The emoji getters need the adapter instance, so they are attached to the config after
        // the adapter is created.
        timelineAdapterConfig.mImageGetter =
            EmojiImageGetterForRowAdapter(tp, adapter)

        // リアクション絵文字は少し大きめに
        val emojiImageGetterForReactions = EmojiImageGetterForRowAdapter(tp, adapter)
        // Reaction emoji are drawn at 15/11, about 1.36 times the normal zoom.
        emojiImageGetterForReactions.emojiCustomZoomRate = 15 / 11F
        timelineAdapterConfig.mImageGetterForEmojiReactions = emojiImageGetterForReactions
        recyclerView.adapter = adapter

        // アラートダイアログの設定
        alertDialog.setView(view)
        alertDialog.setPositiveButton(CommonR.string.common_ok)
        val createdIconAlertDialog = alertDialog.create()

        // ここでshow()
        createdIconAlertDialog.show()

        // These locals are captured by the observer and the polling loop below, and they live as
        // long as this dialog.
        var firstTime = true
        var updatedAt = System.currentTimeMillis()

        // アナウンス更新イベントの選別処理
        tp.viewModel.misskeyInstanceAnnouncements.observe(tp, "ShowInstanceAnnounceDialogPresenter") {
            val result = it ?: return@observe

            if (result is List<*>) {
                // Only the first callback is ignored, because the rows were just built from the
                // current list; every later one rebuilds them.
                if (firstTime) {
                    // 起動直後の初回はデータ更新しない
                    firstTime = false
                    return@observe
                }

                logger.dd("misskeyInstanceAnnouncements updated[" + result.size + "]")

                @Suppress("UNCHECKED_CAST")
                tp.lifecycleScope.launch {
                    // The timestamp is set before the 100 ms wait and the rebuild, so the emoji
                    // loop holds off for 500 ms around each list change.
                    updatedAt = System.currentTimeMillis()
                    delay(100L)
                    logger.dd("reload announcements")
                    // Only the outer value was checked as a List, so this cast trusts that the
                    // elements are Announcements.
                    setupStatusList(statusList, result as List<Announcements>)
                    // A full refresh is used because rows can be added or removed anywhere when
                    // buttons disappear.
                    adapter.notifyDataSetChanged()
                }
            }
        }

        var showing = true
        // Clearing the flag is the only thing that ends the redraw loop below.
        createdIconAlertDialog.alertDialog.dialog.setOnDismissListener {
            showing = false
        }

        // After a 300 ms start delay, this redraws emoji every 100 ms, skipping any tick within
        // 500 ms of a list update. For example, after an update at time t, the tick at t+200 skips
        // and the tick at t+600 redraws.
        tp.lifecycleScope.launch {
            delay(300L)
            while (showing) {
                if (System.currentTimeMillis() - updatedAt < 500L) {
                    logger.dd("Adapter更新中なのでアニメーションを再描画しない")
                } else {
                    adapter.notifyDataSetChangedForEmojiRedrawing(false)
                }
                delay(100L)
            }
            logger.dd("dialog dismissed. stop emoji animation.")
        }

        // Sized after show() so that the dialog window exists.
        adjustDialogSize(createdIconAlertDialog)
    }

    /**
     * Does nothing when the cached value is null or not a list; its elements are cast without a
     * check.
     */
    fun showInstanceAnnouncementsDialog() {
        val list = tp.viewModel.misskeyInstanceAnnouncements.value as? List<Announcements> ?: return
        showInstanceAnnouncementsDialogIn(list)
    }
}
