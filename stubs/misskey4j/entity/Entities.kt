// Stand-in for misskey4j's entity classes (Misskey's API objects; misskey4j is not served):
// only the members that the app calls.
package misskey4j.entity

class User(val id: String)

class Note(val id: String, val userId: String?, val renote: Note? = null)

class Notification(val id: String, val userId: String?)
