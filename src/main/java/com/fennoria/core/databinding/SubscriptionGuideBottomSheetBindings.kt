/*
 * Hand-written view bindings for two subscription guide sheets that share the same three views.
 * The abstract base inflates a given layout and finds message, message2 and continueToTrialButton
 * by their ids. Each subclass fixes its layout and offers the usual inflate factory. Both layouts
 * must contain all three ids.
 */
package com.fennoria.core.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.fennoria.core.R

/** A subscription guide sheet's layout ([layoutId]): its two messages and the button to the trial. */
abstract class SubscriptionGuideSheetBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean, layoutId: Int) : ViewBinding {
    /**
     * The view is inflated unattached and added to parent only when attachToParent is true. In
     * that case parent must be non-null, or the !! throws.
     */
    private val rootView = (inflater.inflate(layoutId, parent, false) as LinearLayout).also { if (attachToParent) parent!!.addView(it) }
    /**
     * requireViewById throws during construction if the id is missing from the layout.
     */
    val message: TextView = rootView.requireViewById(R.id.message)
    val message2: TextView = rootView.requireViewById(R.id.message2)
    val continueToTrialButton: Button = rootView.requireViewById(R.id.continueToTrialButton)

    override fun getRoot() = rootView
}

/**
 * The private constructor leaves inflate as the only way to build the binding.
 */
class SubscriptionGuideBottomSheetBinding private constructor(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) :
    SubscriptionGuideSheetBinding(inflater, parent, attachToParent, R.layout.subscription_guide_bottom_sheet) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = SubscriptionGuideBottomSheetBinding(inflater, parent, attachToParent)
    }
}

class CloudTranslationSubscriptionGuideBottomSheetBinding private constructor(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) :
    SubscriptionGuideSheetBinding(inflater, parent, attachToParent, R.layout.cloud_translation_subscription_guide_bottom_sheet) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = CloudTranslationSubscriptionGuideBottomSheetBinding(inflater, parent, attachToParent)
    }
}
