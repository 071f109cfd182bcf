/*
 * Checks two rules without an activity. MediaUrlDispatcher.getRenderVideoEntity picks the video
 * entity for a media URL out of a status parsed by twitter4j. InlineTranslationTrialCounter keeps
 * a daily trial count in shared preferences, tagged with its day.
 */
package com.fennoria.core

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.inline_translation.InlineTranslationTrialCounter
import com.fennoria.core_tw.mediaurldispatcher.getRenderVideoEntity
import com.fennoria.shared_api.MediaUrlDispatcher
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.TwitterObjectFactory

/** The rules the timeline's commands rest on: which media item plays, how many translations a day may try. */
@RunWith(RobolectricTestRunner::class)
class TimelineCommandRulesTest {
    @Test
    fun aVideoPlaysItsVariantOfTheHighestBitRateAndAPhotoIsNoVideo() {
        // Every entity built here carries the same video_info, with mp4 variants at bitrates 100
        // and 900, so only the type keeps the photo from counting as a video.
        fun media(type: String, name: String) = """{"id":1,"id_str":"1","type":"$type","indices":[0,0],"sizes":{},"url":"u","display_url":"u","media_url":"u","media_url_https":"https://m/$name.png",
            "expanded_url":"https://x/$name","video_info":{"aspect_ratio":[1,1],"variants":[{"bitrate":100,"content_type":"video/mp4","url":"https://m/$name-low.mp4"},
            {"bitrate":900,"content_type":"video/mp4","url":"https://m/$name-high.mp4"}]}}"""
        val status = TwitterObjectFactory.createStatus(
            """{"id":1,"id_str":"1","text":"t","entities":{"media":[${media("photo", "p")},${media("animated_gif", "g")}]},"user":{"id":2,"screen_name":"bob"}}""",
        )
        val dispatcher = MediaUrlDispatcher(MyLogger())
        // Matched by media_url_https: the photo yields null even though it has variants.
        assertNull(dispatcher.getRenderVideoEntity("https://m/p.png", status.mediaEntities, null))
        val gif = dispatcher.getRenderVideoEntity("https://m/g.png", status.mediaEntities, null)!!
        assertEquals("https://x/g", gif.expandedURL)
        // Of the bitrates 100 and 900, the 900 variant is chosen.
        assertEquals("https://m/g-high.mp4", gif.maxBitrateVariant?.url)
    }

    @Test
    fun theTrialCountsTodayUpToItsLimitAndStartsAgainOnANewDay() {
        val counter = InlineTranslationTrialCounter(MyLogger())
        // A count of 3 stored for a past day; reading the count for today gives 0.
        PrefUtil.getSharedPreferences().edit { putString("InlineTranslationTrialCountDay", "20000101").putInt("InlineTranslationTrialCount", 3) }
        assertEquals(0, counter.getCountOfDay())
        // Counts to one below the limit, e.g. 4 for a limit of 5, which is not yet exceeded; the
        // next count reaches the limit and is.
        repeat(counter.getLimitCountOfDay().toInt() - 1) { counter.countUpOfDay() }
        assertFalse(counter.isExceededDailyLimit)
        counter.countUpOfDay()
        assertTrue(counter.isExceededDailyLimit)
    }
}
