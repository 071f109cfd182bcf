/*
 * Gets a cloud translation API key from a remote endpoint. The provider type picks the request
 * parameter, CryptUtil decrypts the response body, and the key is read from the "key" field of the
 * resulting JSON.
 */
package com.fennoria.pf_timeline.timeline.inline_translation

import android.content.Context
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.shared_core.CryptUtil
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.TkUtil
import org.json.JSONObject
import java.io.IOException

class CloudTranslationAPIKeyProvider {

    fun requestApiKey(context: Context, type: CloudTranslationProviderType): String {
        // DeepL maps to "d"; Google, All and any other type map to "g".
        val requestType = when (type) {
            CloudTranslationProviderType.DeepL -> "d"
            else -> "g"
        }
        val url = "https://api.example/api/provide_cloud_translation_api_key.php?type=$requestType"
        val httpClient =
            context.asMainOkHttpClientProvider().provideOkHttpClient
        // A null download becomes an IOException, and a response without "key" makes getString
        // throw JSONException, so the caller never gets an empty key.
        val responseText = TkUtil.downloadStringWithRedirect(httpClient, url) ?: throw IOException("key download error")
        val decryptedResponse = CryptUtil.decrypt(responseText, "DECRYPTION_KEY_PLACEHOLDER")
        val json = JSONObject(decryptedResponse)
        return json.getString("key")
    }
}
