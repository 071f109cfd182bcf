package com.fennoria.pf_tw.trend.usecase

import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.pf_tw.trend.TwTrendFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.GeoLocation
import twitter4j.Location

/** Loads the places with trends closest to a point from the service; null when that fails. */
class ClosestPlaceLoadUseCase(private val f: TwTrendFragment, private val latitude: Double, private val longitude: Double) {
    suspend fun loadAsync(): List<Location>? {
        val accountId = f.paneInfo.accountKey.accountId
        return withContext(Dispatchers.IO) {
            try {
                Twitter4JUtil.getTwitterInstance(accountId).getClosestTrends(GeoLocation(latitude, longitude))
            } catch (e: Exception) {
                f.logger.ee(e)
                null
            }
        }
    }
}
