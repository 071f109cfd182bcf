// Stand-in for mastodon4j's client (mastodon4j is not served): the calls that the app makes, as
// HTTP requests to the instance at https://INSTANCE, or at the base URL that the system property
// mastodon4j.baseUrl gives (the run and the tests point it at the loopback stand-in).
package mastodon4j

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Attachment
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Status
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.add

/** A page of a list, newest first: older than [maxId], newer than [sinceId], [limit] at most. */
class Range(val maxId: String? = null, val sinceId: String? = null, val limit: Int = 20)

/** The instance answered with an error. */
class MastodonRequestException(val statusCode: Int, message: String) : Exception(message)

/** A client of the Mastodon instance [instanceName] for the user of [accessToken] (none: as nobody, for the instance's facts). */
class MastodonClient(instanceName: String, private val accessToken: String? = null) {
    private val baseUrl = System.getProperty("mastodon4j.baseUrl") ?: "https://$instanceName"

    val timelines = Timelines()
    val search = Search()
    val statuses = Statuses()
    val media = Media()
    val instances = Instances()
    val accounts = Accounts()

    inner class Timelines {
        fun getHomeTimeline(range: Range): List<Status> = get("/api/v1/timelines/home", range.params("since_id"))
    }

    @Serializable
    private class Results(val statuses: List<Status> = emptyList())

    inner class Search {
        /** The posts that hold [query]. */
        fun searchStatuses(query: String, range: Range): List<Status> =
            get<Results>("/api/v2/search", range.params("min_id") + ("q" to query) + ("type" to "statuses")).statuses
    }

    inner class Statuses {
        fun postStatus(status: String, mediaIds: List<String>, visibility: Status.Visibility): Status = send(
            "/api/v1/statuses",
            buildJsonObject {
                put("status", status)
                putJsonArray("media_ids") { mediaIds.forEach { add(it) } }
                put("visibility", visibility.value)
            }.toString().toRequestBody(JSON),
        )
    }

    inner class Media {
        fun uploadMedia(bytes: ByteArray, fileName: String, mimeType: String): Attachment = send(
            "/api/v2/media",
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaType())).build(),
        )
    }

    inner class Accounts {
        /** The user of the access token. */
        fun verifyCredentials(): Account = get("/api/v1/accounts/verify_credentials", emptyMap())
    }

    inner class Instances {
        fun getInstance(): Instance = get("/api/v1/instance", emptyMap())
    }

    private fun Range.params(since: String) = listOfNotNull(maxId?.let { "max_id" to it }, sinceId?.let { since to it }, "limit" to "$limit").toMap()

    private inline fun <reified T> get(path: String, params: Map<String, String>): T {
        val url = (baseUrl + path).toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        return JSON_FORMAT.decodeFromString(call(Request.Builder().url(url)))
    }

    private inline fun <reified T> send(path: String, body: RequestBody): T = JSON_FORMAT.decodeFromString(call(Request.Builder().url(baseUrl + path).post(body)))

    /** The body of the answer to the request, made as the user; an error's message as an exception. */
    private fun call(request: Request.Builder): String =
        HTTP.newCall(request.apply { accessToken?.let { header("Authorization", "Bearer $it") } }.build()).execute().use { response ->
            val body = response.body!!.string()
            if (!response.isSuccessful) {
                val error = runCatching { JSON_FORMAT.decodeFromString<JsonObject>(body)["error"]?.jsonPrimitive?.content }.getOrNull()
                throw MastodonRequestException(response.code, error ?: "HTTP ${response.code}")
            }
            body
        }

    private companion object {
        val HTTP = OkHttpClient()
        val JSON = "application/json".toMediaType()
        val JSON_FORMAT = Json { ignoreUnknownKeys = true }
    }
}
