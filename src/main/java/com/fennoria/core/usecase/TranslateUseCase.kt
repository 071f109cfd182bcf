/*
 * Asks the user to confirm, then sends the text as a read-only ACTION_PROCESS_TEXT intent, through
 * the caller's launcher, to the app named by TRANSLATE_APP. A toast is shown when that app cannot
 * be found.
 */
package com.fennoria.core.usecase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.fennoria.R

/** Hands a text to the translation app, after the user confirms. */
class TranslateUseCase(private val fragment: Fragment, private val launcher: ActivityResultLauncher<Intent>) {
    fun translateWithConfirm(text: String) {
        // A fragment with no context gets no dialog.
        val context = fragment.context ?: return
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.translate_with_app_confirm, text))
            .setPositiveButton(R.string.common_ok) { _, _ ->
                val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").setPackage(TRANSLATE_APP)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, text).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                // setPackage limits the intent to that one app, so when the app is absent, launch
                // throws ActivityNotFoundException instead of offering other apps.
                try {
                    launcher.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.translate_app_not_found, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private companion object {
        const val TRANSLATE_APP = "com.google.android.apps.translate"
    }
}
