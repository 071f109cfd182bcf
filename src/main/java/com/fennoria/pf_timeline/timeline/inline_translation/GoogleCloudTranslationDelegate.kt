/*
 * Translates a status text through the Google Cloud Translation v2 REST endpoint and reports
 * progress and the result through one callback. doTranslateStatus launches a coroutine that first
 * starts a sibling progress coroutine, which pushes placeholder text every 300 ms. It then fetches
 * and caches an API key and posts a form request on the network context. A local flag cleared in
 * finally stops the progress loop, and the result is sent only after that loop has ended.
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
import okhttp3.RequestBody
import org.json.JSONObject

internal object GoogleCloudTranslationDelegate {
    /*===============================
    Cloud Translation API
     ===============================*/
    private var mApiKey: String? = null

    /**
     * Blocks on the network, so it is only called inside withNetworkContext; it returns translated
     * text or "(error:message)" for a non-2xx reply.
     */
    private fun translateWithCloudTranslation(
        context: Context,
        sourceText: String,
        sourceLang: String,
        targetLang: String,
        apiKey: String,
        logger: MyLogger
    ): String {
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient

        // call
        val requestBody: RequestBody = FormBody.Builder()
            .add("key", apiKey)
            .add("q", sourceText)
            .add("source", sourceLang)
            .add("target", targetLang)
            .build()
        val request: Request = Request.Builder()
            .url("https://translation.googleapis.com/language/translate/v2")
            .post(requestBody)
            .build()

        val response = client.newCall(request).execute()

        val text = if (response.isSuccessful) {
            val responseBodyText = response.body!!.byteStream().use { inputStream ->
                inputStream.bufferedReader().use { it.readText() }
            }

            // 結果の切り出し
            if (!responseBodyText.contains("{")) {
                logger.ee("invalid response:[$responseBodyText]")
            } else if (TkConfig.debugMode) {
                logger.dd("response:[$responseBodyText]")
            }
            val jsonBody = JSONObject(responseBodyText)
            val data = jsonBody.getJSONObject("data")
            val translations = data.getJSONArray("translations")
            // Only one q is sent, so only the first entry is read, e.g.
            // {"data":{"translations":[{"translatedText":"Hola"}]}} gives "Hola".
            translations.getJSONObject(0).getString("translatedText")
        } else {
            // The success branch closes the body through use, so only this branch closes the
            // response explicitly.
            response.close()
            "(error:${response.message})"
        }
        return text
    }

    fun doTranslateStatus(
        context: Context,
        coroutineTarget: CoroutineTarget,
        logger: MyLogger,
        target: TranslationTarget,
        onAfterTranslation: (TranslatedText) -> Unit,
    ) {
        logger.dd("start, text[${target.text}]")
        coroutineTarget.launch {
            // Shared with the progress coroutine and cleared in finally whether translation
            // succeeds or throws.
            var translating = true
            val progressJob = coroutineTarget.launch {
                var count = 0
                while (translating) {
                    logger.dd("translating...[$count]")
                    // Counts 0, 1, 2, 3 show "-", "--", "-->", "-" in turn.
                    val progress = when (count % 3) {
                        0 -> "-"
                        1 -> "--"
                        else -> "-->"
                    }
                    onAfterTranslation(TranslatedText(progress))
                    delay(300L)
                    count++
                }
            }
            val resultText = try {
                val sourceText = target.filteredStatusText
                logger.dd("target text[$sourceText]")
                CoroutineUtil.withNetworkContext {
                    if (mApiKey == null) {
                        logger.dd("request api key")
                        val provider = CloudTranslationAPIKeyProvider()
                        // The key is requested lazily on the network context; if this throws,
                        // mApiKey stays null and the next call asks again.
                        mApiKey = provider.requestApiKey(context, CloudTranslationProviderType.Google)
                    }
                    val apiKey = mApiKey!!
                    // Only the key length is logged, never the key itself.
                    logger.dd("apiKey[${apiKey.length}]")
                    translateWithCloudTranslation(
                        context,
                        sourceText,
                        target.lang,
                        LocaleConfig.currentLang,
                        apiKey,
                        logger,
                    )
                }
            } catch (e: Throwable) {
                logger.ee(e)
                "(${context.getString(R.string.common_failed_message)})"
            } finally {
                translating = false
            }

            // 進捗表示終了を待つ
            progressJob.join()

            onAfterTranslation(TranslatedText(resultText, TranslationProviderType.Google))
        }
    }

}
