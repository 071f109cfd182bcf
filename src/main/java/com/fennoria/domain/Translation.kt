package com.fennoria.domain

import java.util.Locale

/** A post to translate: [text] as shown, [filteredStatusText] without its links, [lang] its language ("" if unknown). */
class TranslationTarget(val id: String, val text: String, val filteredStatusText: String, val lang: String, private val expandedText: String) {
    /** The text with its links expanded, for a translation app. */
    fun getExpandedText() = expandedText
}

/** A translation, or a progress frame while it runs ([providerType] null). */
class TranslatedText(val text: String, val providerType: TranslationProviderType? = null)

enum class TranslationProviderType { Google, DeepL, MLKit }

/** The cloud service(s) that translate a post. */
enum class CloudTranslationProviderType {
    Google, DeepL, All;

    companion object {
        /** The type of that name; Google for an unknown one. */
        fun fromString(value: String) = entries.firstOrNull { it.name == value } ?: Google
    }
}

object LocaleConfig {
    /** The device's language, e.g. "ja". */
    val currentLang: String get() = Locale.getDefault().language
}
