// Stand-in for a Mastodon and a Misskey instance (servers that cannot be had here), for the run and the tests.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Attachment
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Status
import misskey4j.entity.File
import misskey4j.entity.Note
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for a Mastodon and a Misskey instance, run on the loopback address for `./run` and the
 * tests, each answering from its own in-memory state: the home timeline (everyone's posts: there
 * are no follows), search (the posts holding each word), posting (a status, a note) with media
 * uploaded first, the user of a token, and the Mastodon instance's facts. Lists are newest first and page by id. A
 * user's token comes from [user], the host's part of a login; the media are images of the Twitter
 * stand-in's `/media/` ([mediaUrl]).
 */
class FediverseStandInServer private constructor(private val mediaUrl: (String) -> String) {
    /** The two instances, by name; a user's or a post's id is a text that sorts as its age. */
    enum class Service(val instanceName: String) { Mastodon("mastodon.example"), Misskey("misskey.example") }

    class User(val id: String, val name: String, val token: String)

    class Post(val id: String, val user: User, val text: String, val media: List<String>, val visibility: String) {
        val createdAt: String = Instant.now().toString()
    }

    /** An instance's users (by name) and posts (oldest first). */
    private inner class Store(private val service: Service) {
        val users = LinkedHashMap<String, User>()
        val posts = ArrayList<Post>()
        val media = ArrayList<String>()
        private val counter = AtomicLong()

        /** Mastodon's ids are numbers of 18 digits, Misskey's the time (base 36) and a counter. */
        fun newId(): String = counter.incrementAndGet().let { n ->
            if (service == Service.Mastodon) (110_000_000_000_000_000L + n).toString()
            else (System.currentTimeMillis() - 946_684_800_000L).toString(36).padStart(8, '0') + (n % 1296).toString(36).padStart(2, '0')
        }

        fun user(name: String) = synchronized(this) { users.getOrPut(name) { User(newId(), name, "$service-$name-${newId()}") } }

        fun post(user: User, text: String, media: List<String>, visibility: String) = synchronized(this) { Post(newId(), user, text, media, visibility).also { posts += it } }

        fun upload() = synchronized(this) { newId().also { media += it } }

        /** The posts that [keep] takes, newest first: older than [max], newer than [since], [limit] at most. */
        fun page(max: String?, since: String?, limit: Int?, keep: (Post) -> Boolean = { true }) = synchronized(this) {
            posts.asReversed().filter { (max == null || it.id < max) && (since == null || it.id > since) && keep(it) }.take(limit ?: 20)
        }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val mastodon = Store(Service.Mastodon)
    private val misskey = Store(Service.Misskey)
    private val json = Json { encodeDefaults = true }

    init {
        mastodon("/api/v1/timelines/home") { _, p -> json.encodeToString(mastodon.page(p["max_id"], p["since_id"], p["limit"]?.toInt()).map(::status)) }
        mastodon("/api/v2/search") { _, p ->
            val found = mastodon.page(p["max_id"], p["min_id"], p["limit"]?.toInt()) { matches(it, p["q"].orEmpty()) }
            """{"accounts":[],"statuses":${json.encodeToString(found.map(::status))},"hashtags":[]}"""
        }
        mastodon("/api/v1/statuses") { user, p ->
            json.encodeToString(status(mastodon.post(user, p["status"].orEmpty(), p.list("media_ids"), p["visibility"] ?: "public")))
        }
        mastodon("/api/v2/media") { _, _ -> json.encodeToString(mastodon.upload().let { Attachment(it, "image", mediaUrl("$it.png"), mediaUrl("$it.png")) }) }
        mastodon("/api/v1/accounts/verify_credentials") { user, _ -> json.encodeToString(account(user)) }
        server.createContext("/api/v1/instance") { reply(it, 200, json.encodeToString(Instance(Service.Mastodon.instanceName, "Stand-in Mastodon", "4.2.0"))) }
        misskey("notes/timeline") { _, p -> json.encodeToString(misskey.page(p["untilId"], p["sinceId"], p["limit"]?.toInt()).map(::note)) }
        misskey("notes/search") { _, p ->
            json.encodeToString(misskey.page(p["untilId"], p["sinceId"], p["limit"]?.toInt()) { matches(it, p["query"].orEmpty()) }.map(::note))
        }
        misskey("notes/create") { user, p ->
            """{"createdNote":${json.encodeToString(note(misskey.post(user, p["text"].orEmpty(), p.list("fileIds"), p["visibility"] ?: "public")))}}"""
        }
        misskey("i") { user, _ -> json.encodeToString(misskeyUser(user)) }
        misskey("drive/files/create") { _, _ -> json.encodeToString(misskeyFile(misskey.upload())) }
    }

    fun baseUrl() = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** Points the Mastodon and Misskey clients at this server (their `*.baseUrl` settings). */
    fun pointClients() {
        System.setProperty("mastodon4j.baseUrl", baseUrl())
        System.setProperty("misskey4j.baseUrl", baseUrl())
    }

    /** The user of that name on the service's instance, a new one if there is none. */
    fun user(service: Service, name: String) = instance(service).user(name)

    /** Posts as the user of that name, as if from another client, with [photos] images. */
    fun post(service: Service, name: String, text: String, photos: Int = 0): Post =
        instance(service).let { it.post(it.user(name), text, List(photos) { _ -> it.upload() }, "public") }

    /** The posts of the service's instance, oldest first. */
    fun posts(service: Service): List<Post> = instance(service).let { synchronized(it) { it.posts.toList() } }

    private fun instance(service: Service) = if (service == Service.Mastodon) mastodon else misskey

    private fun matches(post: Post, query: String) = query.lowercase().split(Regex("\\s+")).all { it in post.text.lowercase() }

    private fun account(u: User) = Account(u.id, u.name, u.name, u.name, mediaUrl("avatar-${u.name}.png"))

    private fun misskeyUser(u: User) = misskey4j.entity.User(u.id, u.name, u.name, null, mediaUrl("avatar-${u.name}.png"))

    private fun status(p: Post) = Status(
        p.id, account(p.user),
        content = "<p>" + p.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>",
        createdAt = p.createdAt, visibility = p.visibility,
        mediaAttachments = p.media.map { Attachment(it, "image", mediaUrl("$it.png"), mediaUrl("$it.png")) },
    )

    private fun note(p: Post) = Note(
        p.id, p.user.id, user = misskeyUser(p.user),
        text = p.text, createdAt = p.createdAt, visibility = p.visibility, files = p.media.map(::misskeyFile),
    )

    private fun misskeyFile(id: String) = File(id, "$id.png", "image/png", mediaUrl("$id.png"), mediaUrl("$id.png"))

    /** A Mastodon endpoint: the user of the request's bearer token, its query, JSON body or form. */
    private fun mastodon(path: String, answer: (User, Map<String, String>) -> String) = server.createContext(path) { ex ->
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val user = synchronized(mastodon) { mastodon.users.values.firstOrNull { it.token == token } }
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (user == null) reply(ex, 401, """{"error":"The access token is invalid"}""") else reply(ex, 200, answer(user, query + body(ex)))
    }

    /** A Misskey endpoint: the user of the token "i" of its JSON body (or form) and its parameters. */
    private fun misskey(endpoint: String, answer: (User, Map<String, String>) -> String) = server.createContext("/api/$endpoint") { ex ->
        val params = body(ex)
        val user = synchronized(misskey) { misskey.users.values.firstOrNull { it.token == params["i"] } }
        if (user == null) reply(ex, 401, """{"error":{"message":"Credential required.","code":"CREDENTIAL_REQUIRED"}}""") else reply(ex, 200, answer(user, params))
    }

    /** A JSON body's values (a list's joined by commas), or a multipart form's text fields. */
    private fun body(ex: HttpExchange): Map<String, String> {
        val text = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")) {
            return Regex("name=\"([^\"]+)\"(?:\r\n[^\r\n]+)*\r\n\r\n([^\r]*)\r\n").findAll(text).associate { it.groupValues[1] to it.groupValues[2] }
        }
        val fields = runCatching { json.parseToJsonElement(String(text.toByteArray(Charsets.ISO_8859_1))).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        return fields.mapValues { (_, v) -> (v as? JsonArray)?.joinToString(",") { it.jsonPrimitive.content } ?: v.jsonPrimitive.contentOrNull.orEmpty() }
    }

    /** A list parameter's texts. */
    private fun Map<String, String>.list(key: String) = this[key]?.split(',')?.filter { it.isNotEmpty() }.orEmpty()

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun start(mediaUrl: (String) -> String) = FediverseStandInServer(mediaUrl).also { it.server.start() }
    }
}
