/*
 * Drives the search box's clear button, which toggles between clearing the text and restoring the
 * text it last cleared. `setup` must run before anything else, because it stores the binding that
 * every other method reads. Touch events swap in a pressed image, and clicks either clear the
 * field or restore it. `undoButtonToClearButton` drops the saved text so the next click clears
 * again.
 */
package com.fennoria.pf_timeline.presenter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_timeline.databinding.FragmentTimelineBinding
import com.fennoria.pf_timeline.timeline.TimelineFragment

import jp.quasatro.util.MyLogger

class ClearUndoButtonPresenter(
    private val f: TimelineFragment,
) {

    private lateinit var binding: FragmentTimelineBinding
    /**
     * Empty means there is nothing to restore. Any other value means the button is in UNDO mode
     * and holds the text to put back.
     */
    private var mPreviousSearchTextForUndo = ""
    private val logger: MyLogger = f.logger

    enum class ClearUndoButtonState {
        CLEAR_TAPPING,
        CLEAR,
        UNDO,
    }

    private fun clearOrUndoEditText() {
        // テキストクリア or 以前のテキストを戻す
        val searchEdit = binding.searchEdit
        val text = searchEdit.text.toString()
        logger.dd("text[$text]")
        try {
            // If the field is empty and nothing is saved, the click changes nothing; the touch
            // listener has already reset the image to CLEAR.
            if (text.isEmpty()) {
                // 未入力なので戻す
                if (mPreviousSearchTextForUndo.isNotEmpty()) {
                    // 戻すものあり
                    searchEdit.setText(mPreviousSearchTextForUndo)
                    mPreviousSearchTextForUndo = ""
                    setClearUndoButtonImage(ClearUndoButtonState.CLEAR)
                }
            } else {
                // 入力済みなのでクリアする
                searchEdit.setText("")
                // Example: with "cat" typed, a click empties the field, keeps "cat" and shows
                // UNDO. A second click on the now-empty field puts "cat" back, empties the store
                // and shows CLEAR.
                mPreviousSearchTextForUndo = text
                setClearUndoButtonImage(ClearUndoButtonState.UNDO)
            }
        } catch (e: NullPointerException) {
            logger.ee(e)
        }
    }

    private fun setClearUndoButtonImage(state: ClearUndoButtonState) {
        logger.dd("set to $state")
        val activity = f.requireActivity()
        val icon = when (state) {
            ClearUndoButtonState.CLEAR_TAPPING -> TPIcons.clearButtonTapping
            ClearUndoButtonState.CLEAR -> TPIcons.clearButton
            ClearUndoButtonState.UNDO -> TPIcons.undoButton
        }
        binding.searchClearButton.setImageDrawable(
            icon.toDrawable(
                activity,
                IconSize(18)
            )
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setup(binding: FragmentTimelineBinding) {
        this.binding = binding

        binding.searchClearButton.apply {
            // The button starts hidden, and nothing in this class makes it visible.
            visibility = View.GONE
            setClearUndoButtonImage(ClearUndoButtonState.CLEAR)
            // The touch listener runs before the click listener. ACTION_UP (or a cancelled press)
            // resets the image to CLEAR, and the click handler may then switch it to UNDO.
            setOnTouchListener { _, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN ->
                        setClearUndoButtonImage(ClearUndoButtonState.CLEAR_TAPPING)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        setClearUndoButtonImage(ClearUndoButtonState.CLEAR)
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // after the image change.
                false
            }
            setOnClickListener {
                clearOrUndoEditText()
            }
        }
    }

    /**
     * Does nothing when no text is saved. Otherwise it forgets the saved text, so the undo can no
     * longer be applied.
     */
    fun undoButtonToClearButton() {
        if (mPreviousSearchTextForUndo.isNotEmpty()) {
            mPreviousSearchTextForUndo = ""
            setClearUndoButtonImage(ClearUndoButtonState.CLEAR)
        }
    }
}
