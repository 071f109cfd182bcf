/*
 * Holds the screen's state. updateMessage turns an Android CharSequence with spans into an
 * AnnotatedString and publishes it on autoUpdateMessage, which the screen collects. close and
 * dismiss emit a one-shot event on dismissEvent. Of the spans, only RelativeSizeSpan is kept,
 * rendered as a fixed 12.sp.
 */
package com.fennoria.core_compose.periodic_update_worker_viewer

import android.os.Bundle
import android.text.SpannableString
import android.text.style.RelativeSizeSpan

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope

import com.fennoria.core_compose.ComposeViewModel

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class PeriodicUpdateWorkerViewerDialogFragmentViewModel : ComposeViewModel() {

    override val logger = MyLogger("[${PeriodicUpdateWorkerViewerDialogFragmentViewModel::class.java.simpleName}]")

    /**
     * Stays null until the first updateMessage call. As a StateFlow, an equal message emitted
     * again does not notify collectors.
     */
    val autoUpdateMessage = MutableStateFlow<AnnotatedString?>(null)

    /**
     * Has no replay and no buffer. If nothing is collecting, an emitted event is lost.
     */
    private val _dismissEvent = MutableSharedFlow<Unit>()
    val dismissEvent: SharedFlow<Unit> = _dismissEvent

    fun loadArgs(arguments: Bundle?) {
    }

    fun updateMessage(message: CharSequence) {
        viewModelScope.launch {
            // Styles are applied by character index. The indices line up because the builder's
            // text is exactly message.toString().
            val builder = AnnotatedString.Builder(message.toString())
            val spannable = SpannableString.valueOf(message)
            // Any::class.java returns spans of every type. For example, a RelativeSizeSpan over
            // 0–5 becomes 12.sp over 0–5, whatever its proportion.
            spannable.getSpans(0, spannable.length, Any::class.java).forEach { span ->
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                when (span) {
                    is RelativeSizeSpan ->
                        builder.addStyle(
                            style = SpanStyle(fontSize = 12.sp),
                            start = start,
                            end = end,
                        )
                    else -> {}
                }
            }
            autoUpdateMessage.emit(builder.toAnnotatedString())
        }
    }

    fun close() {
        // Currently the same as dismiss.
        dismiss()
    }

    fun dismiss() {
        viewModelScope.launch {
            // The emit may suspend until collectors receive the event, so it runs inside a
            // launched coroutine and the caller never blocks.
            _dismissEvent.emit(Unit)
        }
    }
}
