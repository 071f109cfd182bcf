/*
 * Translates a status text through DeepL's HTTP API in a coroutine, while feeding a cycling
 * spinner to the same callback until the result is ready. doTranslateStatus starts a spinner job
 * and then, on the network context, fetches the API key on first use and calls
 * translateWithDeepLAPI. Its finally block stops the spinner loop, and the join keeps any spinner
 * frame from arriving after the final text. translateWithDeepLAPI posts a form request and reads
 * the first translation from the JSON reply.
 */
package com.fennoria.pf_timeline.timeline.inline_translation

import android.content.Context
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TranslatedText
import com.fennoria.domain.TranslationProviderType
import com.fennoria.domain.TranslationTarget
import com.fennoria.public_resource.R
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

object DeepLCloudTranslationDelegate {

    /**
     * Cached key shared by every call on this object. If requestApiKey returns null, the !! below
     * throws, the caller shows the failure message, and the next call asks for the key again.
     */
    private var mApiKey: String? = null

    // クラウドでサポートしている言語
    private val supportedSourceLangs = setOf(
        "BG",
        "CS",
        "DA",
        "DE",
        "EL",
        "EN",
        "ES",
        "ET",
        "FI",
        "FR",
        "HU",
        "IT",
        "JA",
        "LT",
        "LV",
        "NL",
        "PL",
        "PT",
        "RO",
        "RU",
        "SK",
        "SL",
        "SV",
        "ZH"
    )

    fun doTranslateStatus(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onAfterTranslation: (TranslatedText) -> Unit
    ) {
        logger.dd("start, text[${target.text}]")
        coroutineTarget.launch {
            // スピナー更新ジョブ
            var inProgress = true
            // Runs alongside the translation and pushes a frame every 300 ms. status 0, 1, 2, 3
            // gives "-", "--", "-->", "-".
            val job = coroutineTarget.launch {
                var status = 0
                while (inProgress) {
                    logger.dd("translating...[$status]")
                    val spinner = when (status % 3) {
                        0 -> "-"
                        1 -> "--"
                        else -> "-->"
                    }
                    onAfterTranslation(TranslatedText(spinner))
                    delay(300)
                    status++
                }
            }

            // 翻訳処理
            val text = try {
                val targetText = target.filteredStatusText
                logger.dd("target text[$targetText]")
                CoroutineUtil.withNetworkContext {
                    if (mApiKey == null) {
                        logger.dd("request api key")
                        mApiKey = CloudTranslationAPIKeyProvider()
                            .requestApiKey(context, CloudTranslationProviderType.DeepL)
                    }
                    val apiKey = mApiKey!!
                    logger.dd("apiKey[${apiKey.length}]")
                    translateWithDeepLAPI(
                        context,
                        targetText,
                        target.lang,
                        LocaleConfig.currentLang,
                        apiKey,
                        logger
                    )
                }
            } catch (e: Throwable) {
                // Any Throwable lands here: a network error, a missing key or a bad JSON reply. It
                // becomes a parenthesized failure message instead of propagating.
                logger.ee(e)
                "(" + context.getString(R.string.common_failed_message) + ")"
            } finally {
                // Without this, the spinner loop never ends and the join below waits forever.
                inProgress = false
            }

            // Waits up to one 300 ms delay so that no later spinner frame overwrites the result.
            job.join()

            // 翻訳後処理
            onAfterTranslation(TranslatedText(text, TranslationProviderType.DeepL))
        }
    }

    private fun translateWithDeepLAPI(
        context: Context,
        text: String,
        sourceLang: String,
        targetLang: String,
        authKey: String,
        logger: MyLogger
    ): String {
        val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
        // Locale.US keeps the uppercasing independent of the device locale. For example, "ja"
        // becomes "JA".
        val lang1 = sourceLang.uppercase(Locale.US)
        val lang2 = targetLang.uppercase(Locale.US)
        logger.dd("source[$lang1], target[$lang2]")

        // [POST] https://api.deepl.com/v2/translate
        val requestBuilder = FormBody.Builder()
            .add("auth_key", authKey)
            .add("text", text)
            .add("target_lang", lang2)
        // source_lang is sent only for codes in the set. "KO", for example, is left out, so DeepL
        // detects the source language itself.
        if (lang1 in supportedSourceLangs) {
            requestBuilder.add("source_lang", lang1)
        }
        val request = Request.Builder()
            .url("https://api.deepl.com/v2/translate")
            .post(requestBuilder.build())
            .build()
        val response = okHttpClient.newCall(request).execute()
        return if (response.isSuccessful) {
            val responseText = response.body!!.byteStream().use { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8 * 1024).use {
                    it.readText()
                }
            }
            // A reply that is not JSON is only logged. The JSONObject call below then throws, and
            // doTranslateStatus turns that into the failure message.
            if (!responseText.startsWith("{")) {
                logger.ee("invalid response:[$responseText]")
            } else {
                if (TkConfig.debugMode) {
                    logger.dd("response:[$responseText]")
                }
            }
            // Only the first element of "translations" is used.
            JSONObject(responseText)
                .getJSONArray("translations")
                .getJSONObject(0)
                .getString("text")
        } else {
            // A non-2xx status is returned as text rather than thrown. For example, 403 yields
            // "(error:403)", which the caller shows as a DeepL result.
            response.close()
            "(error:${response.code})"
        }
    }
}
