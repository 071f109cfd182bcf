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
internal object ComposableSingletons {
    /**
     * Kept as object fields so each lambda instance is built once and shared, not recreated on
     * every call.
     */
    internal val lambda1: @Composable () -> Unit = {
        Text(stringResource(R.string.list_name_text))
    }

    internal val lambda2: @Composable () -> Unit = {
        Text(stringResource(R.string.list_description_text))
    }

    // ボタンの中身 (RowScope)
    internal val lambda3: @Composable RowScope.() -> Unit = {
        Text(stringResource(CommonR.string.common_cancel))
    }

    /**
     * The RowScope receiver matches the content slot of a Material Button.
     */
    internal val lambda4: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.private_save_button))
    }
}
