/*
 * Keeps the list-edit dialog's label and button texts as composable lambdas, each showing one
 * string resource in a Text; the button texts take a RowScope receiver so they can be passed
 * straight in as button content.
 */
package com.fennoria.core_compose.tw_list_edit_dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fennoria.common.R as CommonR
import com.fennoria.public_resource.R

/**
 * Compose 関連のラムダ保持用の object.
 */
internal object TwListEditDialogTexts {
    internal val listNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.list_name_text))
    }

    internal val listDescriptionLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.list_description_text))
    }

    // ボタンの中身 (RowScope)
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(CommonR.string.common_cancel))
    }

    /**
     * The save text comes from the public resource module, while the cancel text comes from the
     * common module.
     */
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.private_save_button))
    }
}
