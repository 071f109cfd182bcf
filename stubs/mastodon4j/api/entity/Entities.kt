// Stand-in for mastodon4j's entity classes (Mastodon's API objects; mastodon4j is not served):
// only the members that the app calls, read from and written to Mastodon's JSON.
package mastodon4j.api.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Account(
    val id: String,
    val username: String = "",
    val acct: String = "",
    @SerialName("display_name") val displayName: String = "",
    val avatar: String = "",
)

/** A post's media item; [type]: image, video, gifv, audio. */
@Serializable
class Attachment(
    val id: String,
    val type: String = "image",
    val url: String = "",
    @SerialName("preview_url") val previewUrl: String? = null,
    val description: String? = null,
)

/** A post; [content] is HTML, [createdAt] ISO 8601. */
@Serializable
class Status(
    val id: String,
    val account: Account?,
    val reblog: Status? = null,
    val content: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val visibility: String = "public",
    @SerialName("media_attachments") val mediaAttachments: List<Attachment> = emptyList(),
) {
    /** Who sees a post: Mastodon's four, kmyblue's PublicUnlisted and fedibird's Personal. */
    enum class Visibility(val value: String) {
        Public("public"),
        Unlisted("unlisted"),
        Private("private"),
        Direct("direct"),
        PublicUnlisted("public_unlisted"),
        Personal("personal"),
        ;

        companion object {
            /** The visibility of that value; Public for one it does not know. */
            fun fromString(value: String) = entries.firstOrNull { it.value == value } ?: Public
        }
    }
}

@Serializable
class Notification(val id: String, val account: Account?)

/** The instance's facts; [version] names a fork's (kmyblue, fedibird) after Mastodon's. */
@Serializable
class Instance(val uri: String = "", val title: String = "", val version: String = "")
