/*
 * Gives the previews a fixed Twitter list: everything but the five constructor values is constant,
 * and each list reports the same owner.
 */
package com.fennoria.pf_tw.lists

import twitter4j.RateLimitStatus
import twitter4j.TwitterObjectFactory
import twitter4j.User
import twitter4j.UserList
import java.net.URI
import java.util.Date

/** A list for the previews, owned by a preview user. */
class FakeUserList(
    private val id: Long,
    private val name: String,
    private val description: String,
    private val memberCount: Int,
    private val isPublic: Boolean,
) : UserList {
    /**
     * Parsed once per list from the inline JSON when the list is built; getUser returns this same
     * object every time.
     */
    private val user: User = TwitterObjectFactory.createUser("""{"id":1,"screen_name":"preview","name":"Preview"}""")

    override fun getId() = id
    override fun getName() = name
    override fun getFullName() = "@preview/$name"
    override fun getSlug() = name
    override fun getDescription() = description
    override fun getSubscriberCount() = 0
    override fun getMemberCount() = memberCount
    override fun getURI(): URI = URI.create("https://twitter.com/i/lists/$id")
    override fun isPublic() = isPublic
    override fun getUser() = user
    override fun isFollowing() = false
    override fun getCreatedAt() = Date(0)
    /**
     * Lists are ordered by id alone, so two lists with equal ids compare as 0 whatever their
     * names.
     */
    override fun compareTo(other: UserList) = id.compareTo(other.id)
    override fun getRateLimitStatus(): RateLimitStatus? = null
    override fun getAccessLevel() = 0
}
