/*
 * Wraps Mastodon and Misskey entities as timeline rows. Each class fixes its ListData type and
 * takes its id from the wrapped entity, so the row's id is the entity's own rather than "-1".
 */
package com.fennoria.core_fediverse.listdata

import com.fennoria.db_api.listdata.ListData
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status
import misskey4j.entity.Note
import misskey4j.entity.User

class MstStatusListData(val status: Status) : ListData(Type.MST_STATUS) {
    override val id get() = status.id
}

class MstUserListData(val user: Account) : ListData(Type.MST_USER) {
    override val id get() = user.id
}

class MstNotificationListData(val notification: Notification) : ListData(Type.MST_NOTIFICATION) {
    override val id get() = notification.id
}

class MkyNoteListData(val note: Note) : ListData(Type.MKY_NOTE) {
    override val id get() = note.id
}

class MkyUserListData(val user: User) : ListData(Type.MKY_USER) {
    override val id get() = user.id
}

/**
 * Misskey's Notification is named in full because mastodon4j's Notification holds the short name
 * here.
 */
class MkyNotificationListData(val notification: misskey4j.entity.Notification) : ListData(Type.MKY_NOTIFICATION) {
    override val id get() = notification.id
}
