/*
 * Builds preview list items from raw resources that hold status JSON. The file is read into a
 * string and then parsed by either the Mastodon factory or the Twitter factory, and the resulting
 * status is wrapped in the matching ListData type.
 */
package com.fennoria.config_impl.util

import android.content.res.Resources
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.TwitterObjectFactory2
import com.fennoria.db_api.listdata.ListData
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger

class PreviewResourceLoader(
    private val resources: Resources,
    private val logger: MyLogger,
) {
    fun createMstStatusDataFromResource(resId: Int): ListData {
        // openRawResource throws Resources.NotFoundException for an unknown id, and a parse
        // failure in the factory propagates to the caller.
        val previewJson = IOUtil.inputStreamToString(resources.openRawResource(resId))
        val statusEntity = MastodonObjectFactory(logger).createStatus(previewJson)
        return MstStatusListData(statusEntity)
    }

    fun createStatusDataFromResource(resId: Int): ListData {
        val previewJson = IOUtil.inputStreamToString(resources.openRawResource(resId))
        val status = TwitterObjectFactory2.createStatus(previewJson)
        return StatusListData(status)
    }
}
