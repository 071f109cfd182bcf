/*
 * Keeps the mode flag in memory and mirrors it in shared preferences under ShowFirstRTOnlyMode;
 * load reads it with false as the default, and toggle flips it, saves it, then fires the view
 * model's reload event.
 */
package com.fennoria.pf_timeline.usecase

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import com.fennoria.pf_timeline.timeline.TimelineFragmentViewModelImpl

class FirstRTOnlyModeDelegate(
    private val viewModel: TimelineFragmentViewModelImpl,
) {
    var mShowFirstRTOnlyMode = false // 「フォロー+1人のみRTステータス表示」モード
        private set

    // フォロー+1人のみRTステータス表示モードの読み込み
    fun loadFirstRTOnlyMode() {
        mShowFirstRTOnlyMode = PrefUtil.getSharedPreferences().getBoolean("ShowFirstRTOnlyMode", false)
    }

    // フォロー+1人のみRTステータス表示モードのトグル
    fun toggleFirstRTOnlyMode() {
        mShowFirstRTOnlyMode = !mShowFirstRTOnlyMode
        PrefUtil.getSharedPreferences().edit {
            putBoolean("ShowFirstRTOnlyMode", mShowFirstRTOnlyMode)
        }
        // Fired after the flag is updated, so a reload reads the new value from
        // mShowFirstRTOnlyMode.
        viewModel.reloadEvent.call()
    }
}
