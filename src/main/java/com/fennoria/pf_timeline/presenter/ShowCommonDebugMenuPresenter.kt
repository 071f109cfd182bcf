/*
 * Shows a dialog of debug details for one list item: its id, its type and its toString text. When
 * the item is a QueryListData, its recordData is listed too. Every entry has an empty click
 * handler, so the dialog only displays values and is closed with the OK button.
 */
package com.fennoria.pf_timeline.presenter

import com.fennoria.common.R
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl

import jp.quasatro.util.toCommaSeparatedStringIfLong

/**
 * デバッグメニュー表示処理
 */
class ShowCommonDebugMenuPresenter(
    private val f: PagerFragmentImpl,
) {

    fun showDebugMenu(data: ListData) {
        // When the fragment has no activity, no dialog is shown and the method returns quietly.
        val activity = f.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "id:" + data.id.toCommaSeparatedStringIfLong()) {}
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "ListData.Type:[${data.type}]") {}
        builder.addMenu(MenuIcon(TPIcons.debugInfo), "ListData.toString:[$data]") {}
        if (data is QueryListData) {
            builder.addMenu(MenuIcon(TPIcons.debugInfo), "ListData.recordData:[${data.recordData}]") {}
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }
}
