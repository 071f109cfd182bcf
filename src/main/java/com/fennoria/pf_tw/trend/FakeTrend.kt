/*
 * Gives the previews a fixed trend; its query is the name URL-encoded as UTF-8, so "a b" becomes
 * "a+b".
 */
package com.fennoria.pf_tw.trend

import twitter4j.Trend

/** A trend for the previews. */
class FakeTrend(private val name: String, private val tweetVolume: Int) : Trend {
    override fun getName() = name
    override fun getURL() = "https://twitter.com/search?q=" + getQuery()
    override fun getQuery(): String = java.net.URLEncoder.encode(name, "UTF-8")
    override fun getTweetVolume() = tweetVolume
}
