package com.fennoria.pf_tw.trend.util

import twitter4j.Trend

object TrendUtil {
    /** The trends, each name once (its first). */
    fun removeDuplicatedTrends(trends: Array<Trend>): List<Trend> = trends.distinctBy { it.name }
}
