package com.fennoria.shared_core.presenter

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.fennoria.public_resource.R

object ShowExceptionMessagePresenter {
    /** Tells that the service refused the login; [onClose] runs once the dialog is gone. */
    fun showFatalAuthenticationErrorDialog(activity: Activity, onClose: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.fatal_authentication_error)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onClose() }
            .show()
    }
}
