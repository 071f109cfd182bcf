package com.fennoria.core_fediverse.util

import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.domain.InstanceName
import mastodon4j.api.entity.Status
import misskey4j.entity.Note
import java.time.Instant
import java.util.Date

object SaveFileDisplayNameFediverseProvider {
    /** The name the toot's [index]th media item is saved under: its user ("name@instance", the tab's [instanceName] for a local one), date and place. */
    fun createDisplayNameOfToot(status: Status, instanceName: InstanceName?, index: Int) =
        SaveFileDisplayNameProvider.createDisplayName(Date.from(Instant.parse(status.createdAt)), acct(status.account?.acct, instanceName), index)

    /** The same for the note's [index]th file; a user of another instance has its host. */
    fun createDisplayNameOfNote(note: Note, instanceName: InstanceName?, index: Int) =
        SaveFileDisplayNameProvider.createDisplayName(Date.from(Instant.parse(note.createdAt)), acct(note.user?.let { u -> u.username + (u.host?.let { "@$it" } ?: "") }, instanceName), index)

    private fun acct(acct: String?, instanceName: InstanceName?) = acct?.let { if ('@' in it || instanceName == null) it else "$it@${instanceName.value}" }
}
