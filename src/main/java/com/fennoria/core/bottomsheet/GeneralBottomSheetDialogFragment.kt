/*
 * A bottom sheet built in code. Its contents are set through the companion's show, which creates
 * the fragment, copies the values into private fields and shows the sheet on the caller's child
 * fragment manager. onCreateView then builds the layout from those fields.
 */
package com.fennoria.core.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.fennoria.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A notice sheet: icon, title and message, an OK button and a button to its settings' category. */
class GeneralBottomSheetDialogFragment : BottomSheetDialogFragment() {
    private var icon = 0
    private var title = ""
    private var message = ""
    private var categoryText: String? = null
    /**
     * The callbacks default to no-ops, so a button only dismisses the sheet when no callback is
     * given.
     */
    private var onConfirmed: () -> Unit = {}
    private var onCategory: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            // These values are raw pixels, not dp.
            setPadding(48, 48, 48, 48)
            addView(ImageView(c).apply { setImageResource(icon) })
            addView(TextView(c).apply { text = title; textSize = 18f })
            addView(TextView(c).apply { text = message })
            // The category button exists only when categoryText is non-null. Each button dismisses
            // the sheet before it runs its callback.
            categoryText?.let { t -> addView(Button(c).apply { text = t; setOnClickListener { dismiss(); onCategory() } }) }
            addView(Button(c).apply { setText(R.string.common_ok); setOnClickListener { dismiss(); onConfirmed() } })
        }
    }

    companion object {
        /** Shows the sheet over [fragment]; [showCategory] adds the button of [categoryText]. */
        fun show(
            fragment: Fragment, @DrawableRes icon: Int, title: String, message: String, cancelable: Boolean,
            categoryText: String, showCategory: Boolean, onConfirmed: () -> Unit, onCategory: () -> Unit,
        ) {
            val sheet = GeneralBottomSheetDialogFragment()
            sheet.icon = icon
            sheet.title = title
            sheet.message = message
            // takeIf makes the text null when showCategory is false, and that null is what
            // onCreateView checks.
            sheet.categoryText = categoryText.takeIf { showCategory }
            sheet.onConfirmed = onConfirmed
            sheet.onCategory = onCategory
            // When this is false, back presses and taps outside the sheet do not close it, which
            // leaves only the buttons.
            sheet.isCancelable = cancelable
            sheet.show(fragment.childFragmentManager, GeneralBottomSheetDialogFragment::class.java.simpleName)
        }
    }
}
