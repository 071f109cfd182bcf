package com.fennoria.pf_tw.trend.repository

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import jp.quasatro.util.MyContext
import org.json.JSONArray
import twitter4j.Location
import twitter4j.TwitterObjectFactory
import java.io.File

/** The places that have trends, as the last load from the service left them in a file. */
class AvailablePlaceRepository(private val pagerFragmentViewModel: PagerFragmentViewModelImpl) {
    private val file get() = File(MyContext.getContext().filesDir, "trend_available_places.json")

    fun loadFromFile(): List<Location>? {
        if (!file.exists()) return null
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { TwitterObjectFactory.createLocation(array.getJSONObject(it).toString()) }
            .also { pagerFragmentViewModel.logger.dd("places from the file: ${it.size}") }
    }

    /** Keeps the service's answer (its JSON). */
    fun save(json: String) = file.writeText(json)
}
