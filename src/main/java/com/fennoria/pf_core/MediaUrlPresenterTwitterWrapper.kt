/*
 * Routes taps on Twitter media either straight to the movie player or to the general media viewer.
 * Two entry paths exist: openMedia2ForTw, which openMediaForTw also reaches, works from an
 * EntitySupport plus a media URL, and openMediaForTw2 works from a TweetWrap plus an index. Each
 * path first asks the dispatcher for a video entity matching the URL. If one is found, the movie
 * player opens with that entity's expanded URL and maxBitrateVariant URL. Otherwise a
 * MediaUrlPresenterDelegate receives the full render media list, plus a parallel video list and
 * display names where they are available.
 */
package com.fennoria.pf_core

import androidx.activity.ComponentActivity
import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntities
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntitiesFromTweet
import com.fennoria.core_tw.mediaurldispatcher.getRenderVideoEntity
import com.fennoria.domain_tw.TweetWrap
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import twitter4j.EntitySupport
import twitter4j.Media
import twitter4j.Status
import java.util.Date

class MediaUrlPresenterTwitterWrapper(
    private val mediaUrlPresenter: MediaUrlPresenterImpl
) {
    private val mediaUrlDispatcher = mediaUrlPresenter.mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    /**
     * Returns two lists of equal length, where position i of the second list is the video entity
     * for position i of the first, or null.
     */
    private fun convertToRenderEntities(entitySupport: EntitySupport): Pair<List<RenderMediaEntity>, List<RenderVideoEntity?>> {
        // Media/Video のRenderEntityリストをつくる
        val renderMediaEntities = mediaUrlDispatcher.getRenderMediaEntities(entitySupport)
        val renderVideoEntities = convertToVideoEntities(entitySupport, renderMediaEntities)
        return Pair(renderMediaEntities, renderVideoEntities)
    }

    private fun convertToVideoEntities(
        entitySupport: EntitySupport,
        renderMediaEntities: List<RenderMediaEntity>
    ): List<RenderVideoEntity?> {
        // RenderVideoEntityリストをつくる
        return renderMediaEntities.indices.map { index ->
            val media = renderMediaEntities[index]
            // Video and AnimatedGif entries are both looked up as video entities; every other type
            // maps to null so that positions stay aligned.
            when (media.type) {
                RenderMediaEntity.Type.Video,
                RenderMediaEntity.Type.AnimatedGif -> {
                    mediaUrlDispatcher.getRenderVideoEntity(
                        media.url,
                        entitySupport.mediaEntities,
                        null
                    )
                }
                else -> null
            }
        }
    }

    /**
     * Unlike openMedia2ForTw, the video lookup here matches against the tweet's medias array
     * rather than an entity list.
     */
    private fun openMedia2ForTw2(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        mediaUrl: String,
        renderMediaEntities: List<RenderMediaEntity>,
        medias: List<Media>?
    ) {
        // Media/Video のRenderEntityリストが準備できた
        val renderVideoEntity =
            mediaUrlDispatcher.getRenderVideoEntity(
                mediaUrl,
                null,
                medias?.toTypedArray()
            )
        if (renderVideoEntity != null) {
            logger.dd("Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[$mediaUrl]")
            // No save file name is passed on this path; the last argument is null.
            mediaUrlPresenter.openMoviePlayer(
                activity,
                renderVideoEntity.expandedURL,
                renderVideoEntity.maxBitrateVariant?.url,
                null,
                null
            )
        } else {
            // photo
            val renderVideoEntities = listOf<RenderVideoEntity?>()
            // This branch hands the delegate an empty video list and null display names.
            MediaUrlPresenterDelegate(activity, fragment, mediaUrlPresenter.mediaUrlDispatcher)
                .openMedia(
                    mediaUrl,
                    renderMediaEntities,
                    renderVideoEntities,
                    null
                )
        }
    }

    fun openMedia2ForTw(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        entitySupport: EntitySupport,
        mediaUrl: String
    ) {
        // 念のため Entities or medias にも存在する場合は animated_gif/video の判定をする
        val renderVideoEntity = mediaUrlDispatcher.getRenderVideoEntity(mediaUrl, entitySupport.mediaEntities, null)
        if (renderVideoEntity != null) {
            logger.dd("Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[$mediaUrl]")
            // 保存ファイル名を決める
            val index = entitySupport.mediaEntities.indexOfFirst { it.mediaURLHttps == mediaUrl }
            // When entitySupport is not a Status, the name uses the current time and a null screen
            // name.
            val status = entitySupport as? Status
            val saveFileName = SaveFileDisplayNameProvider.createDisplayName(
                status?.createdAt ?: Date(),
                status?.user?.screenName,
                index
            )
            mediaUrlPresenter.openMoviePlayer(
                activity,
                renderVideoEntity.expandedURL,
                renderVideoEntity.maxBitrateVariant?.url,
                null,
                saveFileName
            )
        } else {
            // Both lists are built from the same entities, so the display names made next share
            // their positions.
            val (renderMediaEntities, renderVideoEntities) = convertToRenderEntities(entitySupport)

            // 保存ファイル名リスト
            val saveFileDisplayNames = renderMediaEntities.indices.map { index ->
                val status = entitySupport as? Status
                SaveFileDisplayNameProvider.createDisplayName(
                    status?.createdAt ?: Date(),
                    status?.user?.screenName,
                    index
                )
            }
            MediaUrlPresenterDelegate(activity, fragment, mediaUrlPresenter.mediaUrlDispatcher)
                .openMedia(
                    mediaUrl,
                    renderMediaEntities,
                    renderVideoEntities,
                    saveFileDisplayNames
                )
        }
    }

    fun openMediaForTw(
        fragment: PagerFragmentImpl,
        entitySupport: EntitySupport,
        mediaUrl: String
    ) {
        // Nothing happens when the fragment has no activity.
        val activity = fragment.activity ?: return
        openMedia2ForTw(activity, fragment, entitySupport, mediaUrl)
    }

    fun openMediaForTw2(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        tweetWrap: TweetWrap,
        index: Int
    ) {
        val mediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweetWrap)
        // An index at or past the entity count is ignored; the medias list from tweetWrap is
        // passed on for the video lookup.
        if (index < mediaEntities.size) {
            val targetMedia = mediaEntities[index]
            logger.dd("index[$index], target[$targetMedia]")
            openMedia2ForTw2(activity, fragment, targetMedia.url, mediaEntities, tweetWrap.medias)
        }
    }

}
