// Stand-in for misskey4j's entity classes (Misskey's API objects; misskey4j is not served):
// only the members that the app calls, read from and written to Misskey's JSON.
package misskey4j.entity

import kotlinx.serialization.Serializable

/** A user; [host] is null for one of the instance itself. */
@Serializable
class User(val id: String, val username: String = "", val name: String? = null, val host: String? = null, val avatarUrl: String? = null)

/** A file of a user's drive, as a note shows it; [type] is its MIME type. */
@Serializable
class File(val id: String, val name: String = "", val type: String = "", val url: String = "", val thumbnailUrl: String? = null, val comment: String? = null)

/** A note; [text] is MFM, [createdAt] ISO 8601, [visibility]: public, home, followers, specified. */
@Serializable
class Note(
    val id: String,
    val userId: String?,
    val renote: Note? = null,
    val user: User? = null,
    val text: String? = null,
    val createdAt: String = "",
    val visibility: String = "public",
    val localOnly: Boolean = false,
    val files: List<File> = emptyList(),
)

@Serializable
class Notification(val id: String, val userId: String?)
