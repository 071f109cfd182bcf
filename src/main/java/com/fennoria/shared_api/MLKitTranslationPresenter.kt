/*
 * Reads the post's language tag and the device's current language, and uses English for either one
 * that ML Kit does not support. translateStatus launches one coroutine on coroutineTarget, which
 * reports twice through onTranslated: first a placeholder, then either the translation or a
 * failure message. The result extension turns each Play services Task into a suspending call, so
 * the model download and the translation run one after the other.
 */
package com.fennoria.shared_api

import android.content.Context
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.public_resource.R
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import jp.quasatro.util.MyLogger
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Translates a post on the device by ML Kit, into the device's language, after fetching the language pair's model. */
class MLKitTranslationPresenter(
    private val context: Context,
    private val coroutineTarget: CoroutineTarget,
    private val logger: MyLogger,
    private val target: TranslationTarget,
    private val onTranslated: (TranslatedText) -> Unit,
) {
    /**
     * Each call builds and closes its own translator, so calls do not share state.
     */
    fun translateStatus() {
        // fromLanguageTag gives null for a tag ML Kit does not support, and English is used in its
        // place.
        val source = TranslateLanguage.fromLanguageTag(target.lang) ?: TranslateLanguage.ENGLISH
        val dest = TranslateLanguage.fromLanguageTag(LocaleConfig.currentLang) ?: TranslateLanguage.ENGLISH
        logger.dd("ML Kit: [$source] -> [$dest]")
        coroutineTarget.launch {
            // The placeholder "-" shows while the model downloads, which can take a while on first
            // use.
            onTranslated(TranslatedText("-"))
            val translator = Translation.getClient(TranslatorOptions.Builder().setSourceLanguage(source).setTargetLanguage(dest).build())
            val text = try {
                // The download must finish before translate runs; a failure in either step goes to
                // the catch.
                translator.downloadModelIfNeeded().result()
                translator.translate(target.filteredStatusText).result()
            } catch (e: Exception) {
                // A failure still yields text, e.g. "(<failed message>: <exception message>)", and
                // it is reported tagged as MLKit like a success.
                logger.ee(e)
                "(" + context.getString(R.string.common_failed_message) + ": " + e.message + ")"
            } finally {
                // Closing in finally releases the translator on both success and failure.
                translator.close()
            }
            onTranslated(TranslatedText(text, TranslationProviderType.MLKit))
        }
    }

    /**
     * No cancellation handler is set, so cancelling the coroutine leaves the Task running; a
     * failed Task resumes with its exception.
     */
    private suspend fun <T> Task<T>.result(): T = suspendCancellableCoroutine { c ->
        addOnCompleteListener { if (it.isSuccessful) c.resume(it.result) else c.resumeWithException(it.exception!!) }
    }
}
