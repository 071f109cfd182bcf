package com.fennoria.pf_tw.trend.repository

import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.trend.domain.UserSelectedPlace
import jp.quasatro.util.MyContext
import twitter4j.Trends
import twitter4j.TwitterObjectFactory
import java.io.File

/** The trends of a place: from the service, kept in a file that serves them until the next forced load. */
class TrendRepository(private val pagerFragmentViewModel: PagerFragmentViewModelImpl, private val place: UserSelectedPlace) {
    /** The file of the place's last trends. */
    class Store(val file: File) {
        /** When the trends were loaded from the service (ms); null before the first load. */
        val lastModified: Long? get() = file.takeIf { it.exists() }?.lastModified()
    }

    val store = Store(File(MyContext.getContext().filesDir, "trends_${place.woeid}.json"))

    fun loadAsync(forceReload: Boolean): Trends {
        val logger = pagerFragmentViewModel.logger
        if (!forceReload && store.file.exists()) {
            logger.dd("trends of [${place.name}] from the file")
            return TwitterObjectFactory.createTrends(store.file.readText())
        }
        logger.dd("trends of [${place.name}] from the service")
        val trends = Twitter4JUtil.getTwitterInstance(pagerFragmentViewModel.paneInfo.accountKey.accountId).getPlaceTrends(place.woeid)
        store.file.writeText(TwitterObjectFactory.getRawJSON(trends))
        return trends
    }
}
