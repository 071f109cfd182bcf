/*
 * Holds a ThemeImpl and three one-shot UI event streams. Each trigger method sets the LiveData to
 * null, so observers fire on every call. The value carries no data, and the call must come from
 * the main thread.
 */
package com.fennoria.config_impl.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fennoria.shared_core.theme.ThemeImpl

class ThemeConfigActivityViewModel: ViewModel() {
    val theTheme = ThemeImpl()

    val shareButtonSelected = MutableLiveData<Unit?>()
    fun selectShareButton() {
        shareButtonSelected.value = null
    }

    val onShowSimpleToolbar = MutableLiveData<Unit?>()
    fun showSimpleToolbar() {
        onShowSimpleToolbar.value = null
    }

    val onRestoreToolbar = MutableLiveData<Unit?>()
    fun restoreToolbar() {
        onRestoreToolbar.value = null
    }
}
