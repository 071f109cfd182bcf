package com.fennoria.pf_tw.trend.domain

import twitter4j.Location

/** The place whose trends the user chose: none yet when [name] is null. */
data class UserSelectedPlace(val name: String?, val woeid: Int, val countryCode: String?)

/** Twitter's place type codes: a country, and a region above countries (Worldwide). */
private const val PLACE_CODE_COUNTRY = 12
private const val PLACE_CODE_SUPERNAME = 19

fun isCountry(location: Location) = location.placeCode == PLACE_CODE_COUNTRY

fun isSupername(location: Location) = location.placeCode == PLACE_CODE_SUPERNAME
