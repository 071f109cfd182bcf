/*
 * A bottom sheet that promotes a cloud translation subscription trial, showing a price text and
 * edition-dependent privileges. Callers use show(), which stores the price in the arguments,
 * registers a fragment-result listener on the target, and shows the sheet. onCreateView reads the
 * price before building the texts in prepareUI. A button click posts a result under a shared
 * request key and dismisses the sheet, and the listener turns that result into the matching
 * callback.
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
import com.fennoria.core.databinding.CloudTranslationSubscriptionGuideBottomSheetBinding
import com.fennoria.domain.EditionType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CloudTranslationSubscriptionGuideBottomSheetDialogFragment : BottomSheetDialogFragment(), KoinComponent {

    companion object {
        private const val REQUEST_KEY = "request_key_my_dialog"
        private const val RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED =
            "result_key_continue_to_trial_button_clicked"
        private const val RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED =
            "result_key_continue_to_trial_button_long_clicked"
        private const val ARG_KEY_PRICE_TEXT = "price_text"

        fun show(target: Fragment, priceText: String, onPositiveButtonClicked: (() -> Unit)? = null, onPositiveButtonLongClicked: (() -> Unit)? = null) {
            val dialog = newInstance(priceText)
            // The listener sits on the target's child fragment manager, which is the same manager
            // the sheet is shown on, so the sheet's parentFragmentManager results reach it. This
            // needs the target's view to exist, because viewLifecycleOwner throws otherwise.
            target.childFragmentManager.setFragmentResultListener(REQUEST_KEY, target.viewLifecycleOwner
            ) { requestKey: String, bundle: Bundle ->
                if (requestKey != REQUEST_KEY) return@setFragmentResultListener
                // The result bundles hold an empty string, so only the key's presence matters, and
                // the click key is checked first.
                if (bundle.containsKey(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED)) {
                    onPositiveButtonClicked?.invoke()
                } else if (bundle.containsKey(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED)) {
                    onPositiveButtonLongClicked?.invoke()
                }
            }
            dialog.show(target.childFragmentManager, CloudTranslationSubscriptionGuideBottomSheetDialogFragment::class.java.simpleName)
        }

        /**
         * The price travels in the arguments so it is still available when the fragment is
         * recreated.
         */
        private fun newInstance(priceText: String): CloudTranslationSubscriptionGuideBottomSheetDialogFragment {
            return CloudTranslationSubscriptionGuideBottomSheetDialogFragment().apply {
                arguments = bundleOf(
                    ARG_KEY_PRICE_TEXT to priceText,
                )
            }
        }
    }

    /**
     * Assigned in onCreateView before prepareUI reads it.
     */
    private lateinit var priceText: String

    private val editionDetector: EditionDetector by inject()

    private val editionType: EditionType by lazy {
        editionDetector.editionType
    }

    private lateinit var binding: CloudTranslationSubscriptionGuideBottomSheetBinding

    /**
     * Builds the main message and the bottom notice with one builder, clearing it in between, and
     * wires the trial button to post results.
     */
    private fun prepareUI() {
        val builder = SpannableStringBuilder()

        builder.appendWith(getString(R.string.subs_guide_cloud_translation_top_message))
        builder.append("\n")
        builder.appendWith(getString(R.string.subs_guide_try_7days_for_free))
        builder.append("\n")

        // 他の特典
        builder.appendWith("\n").relativeSize(.8f)
        builder.appendWith(getString(R.string.subs_guide_other_subscription_privileges)).bold()
        builder.append("\n")
        builder.appendWith("\n").relativeSize(.5f)

        SubscriptionGuideUtil.apply {
            appendSubsPrivileges1(requireContext(), builder, editionType)
            // The second privilege block is added only for the full edition.
            if (editionType.isFull) {
                appendSubsPrivileges2(requireContext(), builder)
            }
        }

        binding.message.text = builder

        // 説明とキャンセル方法の案内
        builder.clear()
        // The price is placed into the notice string, and both notice lines are drawn smaller and
        // in the sub color.
        builder.appendWith(getString(R.string.subs_guide_bottom_notice, priceText)).foregroundColor(SubscriptionGuideUtil.subColor).relativeSize(.8f)
        builder.appendWith(getString(R.string.subs_guide_bottom_notice_cloud_translation)).foregroundColor(SubscriptionGuideUtil.subColor).relativeSize(.8f)

        binding.message2.text = builder

        binding.continueToTrialButton.text = getString(R.string.continue_to_trial, priceText)
        binding.continueToTrialButton.setOnClickListener {
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY,
                bundleOf(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_CLICKED to "")
            )
            dismiss()
        }
        // The long-press path exists only in debug mode and posts a different result key.
        if (TkConfig.debugMode) {
            binding.continueToTrialButton.setOnLongClickListener {
                parentFragmentManager.setFragmentResult(
                    REQUEST_KEY,
                    bundleOf(RESULT_KEY_CONTINUE_TO_TRIAL_BUTTON_LONG_CLICKED to "")
                )
                dismiss()
                // Returning true consumes the long press, so no normal click follows it.
                true
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setOnShowListener {
            // The sheet's container is looked up once the dialog is shown and made transparent.
            // The cast throws if the view is missing.
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout

            bottomSheet.setBackgroundResource(android.R.color.transparent)
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // If the argument is missing, the price becomes an empty string instead of null.
        priceText = arguments?.getString(ARG_KEY_PRICE_TEXT).orEmpty()

        binding = CloudTranslationSubscriptionGuideBottomSheetBinding.inflate(
            inflater,
            container,
            false
        )

        prepareUI()

        return binding.root
    }
}
