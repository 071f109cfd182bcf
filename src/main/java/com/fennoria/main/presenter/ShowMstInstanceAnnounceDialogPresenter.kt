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
import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.core_fediverse.Mastodon4jUtil
import com.fennoria.core_fediverse.listdata.MstAnnouncementListData
import com.fennoria.core_fediverse.repository.MstAnnouncementsRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Announcement
import org.json.JSONArray
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.LinkedList

class ShowMstInstanceAnnounceDialogPresenter(private val tp: FennoRia) : KoinComponent {
    private val logger = tp.logger
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    /**
     * The main account is fixed when the presenter is created; later account switches are not
     * picked up.
     */
    private val mainAccountIdWIN = tp.viewModel.accountProvider.getMainAccountIdWIN()

    private fun adjustDialogSize(dialog: IconAlertDialog) {
        // アプリ領域の短辺に合わせた正方形にする
        val size = DisplayUtil.getApplicationAreaSize(tp)
        val width = size.x
        val height = size.y

        // 横画面時は少し小さくする
        val dialogSize = when (tp.resources.configuration.orientation) {
            // Example: a 2000x1080 landscape area gives a 1080 px square minus 32 dp; portrait
            // 1080x2000 gives 1080 px.
            Configuration.ORIENTATION_LANDSCAPE ->
                width.coerceAtMost(height) - TkUtil.dipToPixel(tp, 32)
            else ->
                width.coerceAtMost(height)
        }

        dialog.window?.setLayout(dialogSize, dialogSize)
    }

    private fun dumpToJson(reload: Boolean) {
        tp.lifecycleScope.launch {
            try {
                // プログレスダイアログを表示しつつJSONを読み込む
                val resultFull = CoroutineUtil.progressDialog(tp, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val repository = MstAnnouncementsRepository(mainAccountIdWIN, logger)
                        repository.loadJsonAsync(reload)
                    }
                }
                logger.dd("result size[${resultFull.length}]")
                val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(tp)
                // Pretty-prints with 3-space indent; a response that is not a JSON array throws
                // and is reported by the catch below.
                alertDialogBuilder.setMessage(JSONArray(resultFull).toString(3))
                alertDialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok)
                alertDialogBuilder.show()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(tp, e)
            }
        }
    }

    private fun setAllAnnouncementsAsRead(announcements: List<Announcement>) {
        // A null read flag counts as unread.
        val targetAnnouncements = announcements.filter { it.read != true }
        if (targetAnnouncements.isEmpty()) {
            // Reached only if called with nothing unread.
            logger.ee("target not found")
            return
        }
        logger.dd("start: targetAnnouncements(${targetAnnouncements.size})")
        tp.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val mastodonClient = Mastodon4jUtil.getMastodonClient(mainAccountIdWIN, logger)
                    targetAnnouncements.forEach {
                        val announcementId = it.id
                        LastMastodonRequestDelegate(logger).withProfile("/m/dismissAnnouncement", "dismissAnnouncement") {
                            mastodonClient.announcements.dismissAnnouncement(announcementId)
                        }
                        // Dismissals go out one by one, 200 ms apart: 5 unread announcements take
                        // about 1 s before the reload.
                        kotlinx.coroutines.delay(200)
                    }
                }
                kotlinx.coroutines.delay(500)
                // The reload updates mastodonInstanceAnnouncements, which an open dialog's
                // observer uses to refresh its rows with the new read state.
                tp.mainUseCaseProvider.reloadMastodonAnnouncementsUseCase(tp)
            } catch (e: Throwable) {
                // A failure stops the remaining dismissals and skips the reload; it is only
                // logged.
                logger.ee(e)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showInstanceAnnouncementsDialogIn(announcements: List<Announcement>) {
        // お知らせダイアログを表示する
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(tp)
        alertDialogBuilder.setTitle(R.string.mst_announcements)
        alertDialogBuilder.setIcon(IconWithColor(TPIcons.serverAnnounceNotificationIcon).toDrawable(tp))

        val statusList = LinkedList<ListData>(
            announcements.map { statusBase -> MstAnnouncementListData(statusBase) }
        )
        // 降順（新しい順）にソート
        if (statusList.size > 1) {
            statusList.sortByDescending { it.id }
        }

        // カスタムViewを指定する
        val inflater = tp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(com.fennoria.main.R.layout.dialog_instance_announce, null)

        val recyclerView =
            layout.findViewById<RecyclerView>(com.fennoria.main.R.id.list)!!.also {
                RecyclerViewUtil.setupRecyclerView(it, tp)
            }

        val config = TimelineAdapterConfig()
        config.onRowClickListeners = TimelineAdapter.OnRowClickListeners()
        config.enableMute = false
        val adapter = timelineAdapterProvider.createTimelineAdapter(
            tp,
            null,
            mainAccountIdWIN,
            statusList,
            config,
            logger,
            Theme.getCurrentTheme()
        )
        // The image getters are set after the adapter is created because each getter takes the
        // adapter.
        config.mImageGetter = EmojiImageGetterForRowAdapter(tp, adapter)
        // リアクション画像は大きめに表示する
        config.mImageGetterForEmojiReactions = EmojiImageGetterForRowAdapter(tp, adapter).also {
            it.setEmojiCustomZoomRate(1.3636364f)
        }
        recyclerView.adapter = adapter

        alertDialogBuilder.setView(layout)

        alertDialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok)

        val alertDialog = alertDialogBuilder.create()

        alertDialog.show()

        // The first delivery from the observer is dropped, since the list was already built from
        // the announcements passed in; later deliveries rebuild it.
        var firstUpdateProcess = true
        var adapterNotifyTime = System.currentTimeMillis()
        tp.viewModel.mastodonInstanceAnnouncements.observe(tp, "ShowInstanceAnnounceDialogPresenter") {
            @Suppress("UNCHECKED_CAST")
            val newList = it as? List<Announcement> ?: return@observe
            if (firstUpdateProcess) {
                // 初回呼び出しは無視する
                firstUpdateProcess = false
                return@observe
            }
            logger.dd("mastodonInstanceAnnouncements updated[${newList.size}]")
            tp.lifecycleScope.launch {
                // The stamp is taken before the 100 ms wait, so the redraw loop stays paused
                // through the wait and the rebuild (500 ms window against 100 ms of delay).
                adapterNotifyTime = System.currentTimeMillis()
                kotlinx.coroutines.delay(100)
                statusList.clear()
                statusList.addAll(newList.map { MstAnnouncementListData(it) })
                // 降順（新しい順）にソート
                if (statusList.size > 1) {
                    statusList.sortByDescending { it.id }
                }
                adapter.notifyDataSetChanged()
            }
        }

        // ダイアログが閉じられたらアニメーションを止める
        var dialogShowing = true
        alertDialog.alertDialog.dialog.setOnDismissListener {
            dialogShowing = false
        }
        tp.lifecycleScope.launch {
            kotlinx.coroutines.delay(300)
            // ダイアログ表示中は定期的に絵文字アニメーションを再描画する
            while(dialogShowing) {
                // Adapter更新直後は再描画しない
                if (System.currentTimeMillis() - adapterNotifyTime < 500) {
                    logger.dd("Adapter更新中なのでアニメーションを再描画しない")
                } else {
                    adapter.notifyDataSetChangedForEmojiRedrawing(false)
                }
                kotlinx.coroutines.delay(100)
            }
            logger.dd("dialog dismissed. stop emoji animation.")
        }

        // Sized after show(); window is null-checked, so a missing window leaves the default size.
        adjustDialogSize(alertDialog)
    }

    fun showInstanceAnnouncementsDialog() {
        @Suppress("UNCHECKED_CAST")
        val announcements = (tp.viewModel.mastodonInstanceAnnouncements.value as? List<Announcement>) ?: return
        showInstanceAnnouncementsDialogIn(announcements)

        // 全て既読にする
        val unreadCount = announcements.count { it.read != true }
        // Dismissal is started only when something is unread, after the dialog is already shown.
        if (unreadCount > 0) {
            setAllAnnouncementsAsRead(announcements)
        }
    }

    fun showLongClickMenu() {
        // メニューを表示する
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(tp)
        alertDialogBuilder.setTitle(R.string.mst_announcements)
        alertDialogBuilder.setIcon(IconWithColor(TPIcons.serverAnnounceNotificationIcon).toDrawable(tp))

        alertDialogBuilder.addMenu("JSONダンプ(ファイル)") {
            dumpToJson(false)
        }
        alertDialogBuilder.addMenu("JSONダンプ(API)") {
            dumpToJson(true)
        }

        alertDialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_ok)

        alertDialogBuilder.show()

    }
}
