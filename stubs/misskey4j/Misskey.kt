// Stand-in for misskey4j's client (misskey4j is not served): the calls that the app makes, as
// Misskey's API requests (a POST of JSON with the user's token as "i") to the instance at
// https://HOST, or at the base URL that the system property misskey4j.baseUrl gives (the run and
// the tests point it at the loopback stand-in).
package misskey4j

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import misskey4j.entity.File
import misskey4j.entity.Note
import misskey4j.entity.User
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A page of notes, newest first: older than [untilId], newer than [sinceId], [limit] at most. */
class Page(val untilId: String? = null, val sinceId: String? = null, val limit: Int = 20)

/** The instance answered with an error. */
class MisskeyException(val statusCode: Int, message: String) : Exception(message)

/** A client of the Misskey instance [host] for the user of [token]. */
class Misskey(host: String, private val token: String) {
    private val baseUrl = System.getProperty("misskey4j.baseUrl") ?: "https://$host"

    fun notes() = Notes()

    fun drive() = Drive()

    fun accounts() = Accounts()

    inner class Accounts {
        /** The user of the token. */
        fun i(): User = post("i") {}
    }

    inner class Notes {
        fun timeline(page: Page): List<Note> = post("notes/timeline") { page(page) }

        /** The notes that hold [query]. */
        fun search(query: String, page: Page): List<Note> = post("notes/search") {
            put("query", query)
            page(page)
        }

        fun create(text: String, fileIds: List<String>, visibility: String, localOnly: Boolean): Note = post<Created>("notes/create") {
            put("text", text)
            if (fileIds.isNotEmpty()) putJsonArray("fileIds") { fileIds.forEach { add(it) } }
            put("visibility", visibility)
            put("localOnly", localOnly)
        }.createdNote
    }

    @Serializable
    private class Created(val createdNote: Note)

    inner class Drive {
        fun createFile(bytes: ByteArray, fileName: String, mimeType: String): File = decode(
            call(
                "drive/files/create",
                MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("i", token)
                    .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaType())).build(),
            ),
        )
    }

    private fun JsonObjectBuilder.page(page: Page) {
        page.untilId?.let { put("untilId", it) }
        page.sinceId?.let { put("sinceId", it) }
        put("limit", page.limit)
    }

    private inline fun <reified T> post(endpoint: String, params: JsonObjectBuilder.() -> Unit): T =
        decode(call(endpoint, buildJsonObject { put("i", token); params() }.toString().toRequestBody(JSON)))

    private inline fun <reified T> decode(body: String): T = JSON_FORMAT.decodeFromString(body)

    /** The body of the answer to the API request; an error's message as an exception. */
    private fun call(endpoint: String, body: RequestBody): String =
        HTTP.newCall(Request.Builder().url("$baseUrl/api/$endpoint").post(body).build()).execute().use { response ->
            val text = response.body!!.string()
            if (!response.isSuccessful) {
                val error = runCatching { JSON_FORMAT.decodeFromString<JsonObject>(text)["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content }.getOrNull()
                throw MisskeyException(response.code, error ?: "HTTP ${response.code}")
            }
            text
        }

    private companion object {
        val HTTP = OkHttpClient()
        val JSON = "application/json".toMediaType()
        val JSON_FORMAT = Json { ignoreUnknownKeys = true }
    }
}
