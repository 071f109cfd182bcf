/*
 * Sends one request for the config through the injected client and parses the eu_country_codes
 * array into an SSCoreCloudConfig. Any transport or parsing failure becomes a single
 * SSCoreCloudConfigException passed to the same completion.
 */
package jp.obnotia.sscore.cloudconfig

import android.content.Context
import jp.obnotia.sscore.http.SSCoreHttp
import jp.obnotia.sscore.http.SSCoreHttpClient
import jp.obnotia.sscore.http.SSCoreHttpRequest
import jp.obnotia.sscore.type.Result

/**
 * Loads the cloud config, a JSON object such as `{"eu_country_codes": ["AT", "BE", ...]}`, from
 * the SDK's config server; the completion runs on the HTTP client's thread.
 */
class SSCoreCloudConfigLoader(private val httpClient: SSCoreHttpClient) : SSCoreCloudConfigLoadable {

    override fun loadCloudConfig(completion: (Result<SSCoreCloudConfig, SSCoreCloudConfigException>) -> Unit) {
        val request = SSCoreHttpRequest.Builder(SSCoreHttp.serviceURL(CONFIG_URL)).build()
        httpClient.request(request) { result ->
            completion(
                try {
                    val json = result.data.unwrap().readJson().unwrap()
                    // getJSONArray throws when the key is missing or is not an array, and
                    // getString throws on a bad element. Either way control goes to the catch
                    // below.
                    val codes = json.getJSONArray("eu_country_codes")
                    Result.success(SSCoreCloudConfig(SSCoreCloudConfig.EUCountryCodes(List(codes.length()) { codes.getString(it) })))
                } catch (e: Exception) {
                    // When the HTTP result carries an error, that error becomes the cause in place
                    // of the parsing exception.
                    Result.failure(SSCoreCloudConfigException("Cloud config not loaded", result.error.maybe() ?: e))
                }
            )
        }
    }

    companion object {
        const val CONFIG_URL = "https://sscore-config.example/v1/config.json"

        /**
         * The context is never read. Each call builds a new loader around a client from
         * SSCoreHttp.newClient.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun newLoader(context: Context): SSCoreCloudConfigLoadable = SSCoreCloudConfigLoader(SSCoreHttp.newClient())
    }
}
