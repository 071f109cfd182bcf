// Stand-in for mastodon4j's entity classes (Mastodon's API objects; mastodon4j is not served):
// only the members that the app calls.
package mastodon4j.api.entity

class Account(val id: String)

class Status(val id: String, val account: Account?, val reblog: Status? = null)

class Notification(val id: String, val account: Account?)
