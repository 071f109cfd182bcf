/*
 * Shows and hides the soft keyboard for a view through the activity's input method manager; a null
 * activity makes either call do nothing.
 */
package jp.quasatro.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object SoftKeyboardUtil {
    private fun Activity.imm() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun hideSoftKeyboard(activity: Activity?, view: View) {
        // Hiding goes by the view's window token, not by the view itself.
        activity?.imm()?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSoftKeyboard(activity: Activity?, view: View) {
        activity?.imm()?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
