/*
 * Opens one media attachment of a Mastodon status in the shared media viewer. The status is turned
 * into render media entities by the dispatcher, one save-file display name is built for each
 * entity, and the tapped entity's URL is passed to MediaUrlPresenterImpl.openMedia together with
 * both full lists, so the viewer can move between all attachments.
 */
package com.fennoria.pf_core

import androidx.activity.ComponentActivity
import com.fennoria.core_fediverse.mediaurldispatcher.getRenderMediaEntitiesFromMstStatus
import com.fennoria.core_fediverse.util.SaveFileDisplayNameFediverseProvider
import mastodon4j.api.entity.Status

class MediaUrlPresenterMastodonWrapper(
    private val mediaUrlPresenter: MediaUrlPresenterImpl
) {
    private val mediaUrlDispatcher = mediaUrlPresenter.mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    fun openMediaForMastodon(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        status: Status,
        index: Int
    ) {
        val mediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
        // An index at or past the entity count makes the call do nothing.
        if (index < mediaEntities.size) {
            val targetMedia = mediaEntities[index]
            logger.dd("index[$index], target[$targetMedia]")
            // Names are built for every position, not just the target, so the list lines up index
            // for index with mediaEntities; the instance name is null when fragment is null.
            val saveFileDisplayNames = mediaEntities.indices.map { tmpIndex ->
                SaveFileDisplayNameFediverseProvider.createDisplayNameOfToot(
                    status,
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
