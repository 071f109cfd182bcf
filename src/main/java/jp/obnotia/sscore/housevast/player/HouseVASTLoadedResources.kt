package jp.obnotia.sscore.housevast.player

import android.net.Uri

/**
 * Media / image resources after preparation.
 */
internal data class HouseVASTLoadedResources(
    val mediaFileUri: Uri,
    val endCardImage: Uri?,
    val iconImage: Uri?
)
