// Stand-in for ML Kit's on-device translation (com.google.mlkit:translate, not served; its models
// cannot be fetched here): it behaves as ML Kit on a device that cannot download a language
// model. The model download fails, and so does a translation between two languages without it.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import java.io.Closeable
import java.util.Locale

object TranslateLanguage {
    const val ENGLISH = "en"

    /** The language of a BCP 47 tag (e.g. "ja-JP": "ja"), or null if it is none. */
    fun fromLanguageTag(tag: String): String? = tag.substringBefore('-').lowercase(Locale.ROOT).takeIf { it in Locale.getISOLanguages() }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH

        fun setSourceLanguage(language: String) = apply { source = language }

        fun setTargetLanguage(language: String) = apply { target = language }

        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    private val pair get() = options.sourceLanguage + "-" + options.targetLanguage

    fun downloadModelIfNeeded(): Task<Void> =
        Tasks.forException(MlKitException("Failed to download the translation model $pair: the device cannot download it", MlKitException.UNAVAILABLE))

    /** The text itself between one language, else a failure: no model is on the device. */
    fun translate(text: String): Task<String> = if (options.sourceLanguage == options.targetLanguage) Tasks.forResult(text)
    else Tasks.forException(MlKitException("The translation model $pair is not downloaded", MlKitException.NOT_FOUND))

    override fun close() {}
}
