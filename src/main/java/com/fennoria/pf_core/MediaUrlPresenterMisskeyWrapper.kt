/*
 * Does the same job as the Mastodon wrapper, but for a Misskey note. The dispatcher turns the note
 * into render media entities and a save-file display name is made for each position. openMedia
 * then receives the tapped entity's URL along with both parallel lists.
 */
package com.fennoria.pf_core

import androidx.activity.ComponentActivity
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMkyNote
import com.fennoria.core_fediverse.util.SaveFileDisplayNameFediverseProvider
import misskey4j.entity.Note

class MediaUrlPresenterMisskeyWrapper(
    private val mediaUrlPresenter: MediaUrlPresenterImpl
) {
    private val mediaUrlDispatcher = mediaUrlPresenter.mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    fun openMediaForMisskey(activity: ComponentActivity, fragment: PagerFragmentImpl?, note: Note, index: Int) {
        val mediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(note)
        // Checking against indices rejects negative values as well as values that are too large;
        // either case returns without opening anything.
        if (index in mediaEntities.indices) {
            val targetMedia = mediaEntities[index]

            logger.dd("index[$index], target[$targetMedia]")
            // A null fragment leaves the instance name null for every display name.
            val saveFileDisplayNames = mediaEntities.indices.map { tmpIndex ->
                SaveFileDisplayNameFediverseProvider.createDisplayNameOfNote(
                    note,
                    fragment?.tabAccountIdWIN?.instanceName,
                    tmpIndex
                )
            }
            mediaUrlPresenter.openMedia(
                activity,
                fragment,
                targetMedia.url,
                mediaEntities,
                saveFileDisplayNames
            )
        }
    }

}
