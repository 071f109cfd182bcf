/*
 * Shows a bottom sheet that explains a subscription trial and reports which gesture the user made
 * on the trial button. A caller uses show, which builds the fragment through newInstance with the
 * price in its arguments, registers a fragment-result listener and shows the sheet on the caller's
 * child fragment manager. onCreateView reads the price back, inflates the binding and calls
 * prepareUI. prepareUI fills two text views from one SpannableStringBuilder and wires the button.
 * A click posts a result under REQUEST_KEY to parentFragmentManager, which is the same manager the
 * listener was registered on, and then dismisses the sheet.
 */
package com.fennoria.core.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fennoria.core.databinding.SubscriptionGuideBottomSheetBinding
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SubscriptionGuideBottomSheetDialogFragment: BottomSheetDialogFragment(), KoinComponent {
    /**
     * Set in onCreateView before prepareUI reads it, and falls back to an empty string when the
     * argument is missing.
     */
    private lateinit var priceText: String
    private val editionDetector: EditionDetector by inject()
    /**
     * Read from the injected detector on first use, then reused by every branch in prepareUI.
     */
    private val editionType by lazy { editionDetector.editionType }

    private lateinit var binding: SubscriptionGuideBottomSheetBinding
    /**
     * Builds the text in section order: the trial line, the bold heading, an optional section when
     * editionType.isついぺんリサーチ, the shared privileges, and then cloud translation plus the second
     * privilege block only when editionType.isFull. It needs binding and priceText to be set
     * first.
     */
    private fun prepareUI() {
        val ssb = SpannableStringBuilder()

        ssb.appendWith(getString(R.string.subs_guide_try_7days_for_free))
        ssb.append("\n")
        // This blank line is marked with relativeSize 0.8 and the one after the heading with 0.5,
        // so both gaps come out shorter than a full line.
        ssb.appendWith("\n").relativeSize(0.8f)
        ssb.appendWith(getString(R.string.subs_guide_subscription_privileges)).bold()
        ssb.append("\n")
        ssb.appendWith("\n").relativeSize(0.5f)

        if (editionType.isついぺんリサーチ) {
            ssb.appendWith(getString(R.string.subs_guide_item_timeline_limit))
            ssb.append("\n")
            ssb.appendWith(getString(R.string.subs_guide_item_timeline_limit_message))
                .foregroundColor(SubscriptionGuideUtil.subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            SubscriptionGuideUtil.appendSpacer(ssb)
        }
        SubscriptionGuideUtil.appendSubsPrivileges1(requireContext(), ssb, editionType)
        if (editionType.isFull) {
            ssb.appendWith(getString(R.string.subs_guide_item_cloud_translation))
            ssb.append("\n")
            ssb.appendWith(getString(R.string.subs_guide_item_cloud_translation_message))
                .foregroundColor(SubscriptionGuideUtil.subColor)
                .relativeSize(0.8f)
            ssb.append("\n")
            SubscriptionGuideUtil.appendSpacer(ssb)
            SubscriptionGuideUtil.appendSubsPrivileges2(requireContext(), ssb)
        }
        binding.message.text = ssb

        // The same builder is emptied and reused for the footer notices that go into message2.
        ssb.clear()
        ssb.appendWith(getString(R.string.subs_guide_bottom_notice, priceText))
            .foregroundColor(SubscriptionGuideUtil.subColor)
            .relativeSize(0.8f)
        if (editionType.isFull) {
            ssb.appendWith(getString(R.string.subs_guide_bottom_notice_cloud_translation))
                .foregroundColor(SubscriptionGuideUtil.subColor)
                .relativeSize(0.8f)
        }
        binding.message2.text = ssb
        binding.continueToTrialButton.text = getString(R.string.continue_to_trial, priceText)
        binding.continueToTrialButton.setOnClickListener {
            // The empty string value carries nothing, because the listener in show only checks
            // which key is present.
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY,
                bundleOf(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED to ""))
            dismiss()
        }

        // The long-click path is wired only in debug mode, and it reports through its own result
        // key.
        if (TkConfig.debugMode) {
            binding.continueToTrialButton.setOnLongClickListener {
                parentFragmentManager.setFragmentResult(
                    REQUEST_KEY,
                    bundleOf(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED to ""))
                dismiss()
                true
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The bottom sheet container is looked up once the dialog is shown. If that id is not
        // found, the cast to FrameLayout throws.
        dialog.setOnShowListener {
            // 背景transparent
            (dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout)
                .setBackgroundResource(android.R.color.transparent)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Must run before prepareUI, which formats this price into the notice and the button text.
        priceText = arguments?.getString(ARG_KEY_PRICE_TEXT) ?: ""
        binding = SubscriptionGuideBottomSheetBinding.inflate(inflater, container, false)
        prepareUI()
        return binding.root
    }

    companion object {
        private const val ARG_KEY_PRICE_TEXT = "price_text"
        private const val REQUEST_KEY = "request_key_my_dialog"
        private const val RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED =
            "result_key_continue_to_trial_button_clicked"
        private const val RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED =
            "result_key_continue_to_trial_button_long_clicked"

        /**
         * The price goes into arguments rather than a field, so it survives when the fragment is
         * recreated.
         */
        private fun newInstance(priceText: String): SubscriptionGuideBottomSheetDialogFragment {
            val fragment = SubscriptionGuideBottomSheetDialogFragment()
            fragment.arguments = bundleOf(ARG_KEY_PRICE_TEXT to priceText)
            return fragment
        }

        fun show(
            target: Fragment,
            priceText: String,
            onContinueClicked: (() -> Unit)? = null,
            onLongClicked: (() -> Unit)? = null
        ) {
            val dialog = newInstance(priceText)
            // Bound to the target's view lifecycle, so target must already have a view.
            // Registering again under the same key replaces the earlier listener.
            target.childFragmentManager.setFragmentResultListener(
                REQUEST_KEY,
                target.viewLifecycleOwner
            ) { requestKey, result ->
                if (requestKey != REQUEST_KEY) return@setFragmentResultListener
                if (result.containsKey(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED)) {
                    onContinueClicked?.invoke()
                } else if (result.containsKey(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED)) {
                    onLongClicked?.invoke()
                }
            }
            // Showing on target.childFragmentManager makes that manager the dialog's
            // parentFragmentManager, so it is the one that receives setFragmentResult.
            dialog.show(
                target.childFragmentManager,
                "SubscriptionGuideBottomSheetDialogFragment"
            )
        }
    }
}
