package com.fennoria.core_fediverse.util

import android.content.Context
import android.app.AlertDialog
import com.fennoria.R

object SharedMkyUtil {
    /** Asks whether notes are to stay on their instance; [onConfirmed] runs on yes. */
    fun showLocalOnlyConfirmDialog(context: Context, onConfirmed: () -> Unit) {
        AlertDialog.Builder(context).setMessage(R.string.local_only_confirm)
            .setPositiveButton(R.string.common_ok) { _, _ -> onConfirmed() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
