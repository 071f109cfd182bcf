package com.fennoria.core_tw.util

import jp.quasatro.util.MyLogger
import twitter4j.Twitter

/** The gate of the app's Twitter API calls: each is logged with its name and time. */
class TPTwitterAPIGate(private val logger: MyLogger) {
    fun <T> call(name: String, block: () -> T): T {
        val start = System.currentTimeMillis()
        return block().also { logger.dd("API $name done in ${System.currentTimeMillis() - start}ms") }
    }
}

/** The account's client of Twitter's v1.1 API (twitter4j 4.0's client is that one). */
val Twitter.v1: Twitter get() = this
