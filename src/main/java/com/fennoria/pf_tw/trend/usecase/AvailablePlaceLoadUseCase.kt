package com.fennoria.pf_tw.trend.usecase

import com.fennoria.core_tw.util.Twitter4JUtil
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.trend.repository.AvailablePlaceRepository
import twitter4j.Location
import twitter4j.TwitterObjectFactory

/** Loads the places that have trends from the service and keeps them in their file; null when that fails. */
class AvailablePlaceLoadUseCase(private val pagerFragmentViewModel: PagerFragmentViewModelImpl) {
    fun loadAsync(): List<Location>? = try {
        val places = Twitter4JUtil.getTwitterInstance(pagerFragmentViewModel.paneInfo.accountKey.accountId).availableTrends
        AvailablePlaceRepository(pagerFragmentViewModel).save(TwitterObjectFactory.getRawJSON(places))
        places
    } catch (e: Exception) {
        pagerFragmentViewModel.logger.ee(e)
        null
    }
}
