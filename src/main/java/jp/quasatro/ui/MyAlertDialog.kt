package jp.quasatro.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** The app's alert dialogs. */
object MyAlertDialog {
    class Builder(context: Context) : AlertDialog.Builder(context)
}
