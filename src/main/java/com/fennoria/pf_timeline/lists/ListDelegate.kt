/*
 * Renames the deck tab that shows a given list when that list's name changes. When a tab is
 * renamed, it then saves the deck and asks the side menu and pager to refresh.
 */
package com.fennoria.pf_timeline.lists

import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType

import jp.quasatro.util.MyLogger

/**
 * List関連の機能をふくむ
 */
class ListDelegate(
        private val mainActivityViewModel: MainActivityViewModelImpl,
        private val logger: MyLogger,
) {
    fun updateListTabName(listId: String, name: String?, paneType: PaneType) {
        logger.ii("listId[$listId], name[$name]")
        // A null name stops here, so every tab keeps its old name and nothing is saved or
        // refreshed.
        if (name == null) {
            logger.ww("リスト名が null なので続行不可")
            return
        }
        logger.dd("リスト名が変化したので該当するタブを探す")

        // The pane type and the list id must both match. `find` returns only the first match, so a
        // second pane for the same list would not be renamed.
        val targetPaneInfo: PaneInfo? = mainActivityViewModel.deck.value.find { it.type == paneType && it.param.listIdAsString == listId }
        if (targetPaneInfo != null) {
            logger.dd("該当するタブがあったのでリスト名を更新する")
            targetPaneInfo.param.listName = name
            mainActivityViewModel.saveDeckIfHome()

            // UI
            mainActivityViewModel.setupSideMenuEvent.call()
            mainActivityViewModel.notifyPagerDataSetChanged.call()
        } else {
            logger.ii("該当するリスト名のタブがなかったので処理不要")
        }
    }
}
