package com.fennoria.shared_core

import android.content.SharedPreferences
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.ConfigValue
import jp.quasatro.util.loadBooleanValue

/** The timeline's settings. */
object TPConfig {
    /** Users' pictures are cut round. */
    val useRoundedThumbnail = ConfigValue(true, "UseRoundedThumbnail")

    /** A timeline shows its fast scroller. */
    val enableFastScroll = ConfigValue(true, "EnableFastScroll")

    /** How far (dp) a list is pulled down to refresh it. */
    val swipeRefreshTriggerDistanceDip = ConfigValue(80, "SwipeRefreshTriggerDistanceDip")

    /** A pane shown again after this many seconds since its last load reloads (0: never). */
    val tabAutoReloadIntervalSec = ConfigValue(300, "TabAutoReloadIntervalSec")
    /** Inline translation by cloud services, where the edition allows it; [cloudTranslationProviderType] names them. */
    val useCloudTranslation = ConfigValue(true, "UseCloudTranslation")
    val cloudTranslationProviderType = ConfigValue("Google", "CloudTranslationProviderType")

    /** ML Kit translates on the device after a cloud translation as well. */
    val useMLKitTranslationAfterCloudTranslation = ConfigValue(false, "UseMLKitTranslationAfterCloudTranslation")

    /** An edition without a subscription may try cloud translation a few times a day. */
    val useCloudTranslationTrial = ConfigValue(true, "UseCloudTranslationTrial")

    /** Reads the settings that the settings screen keeps in the app's preferences. */
    fun load(prefs: SharedPreferences = PrefUtil.getSharedPreferences()) {
        for (c in listOf(useCloudTranslation, useMLKitTranslationAfterCloudTranslation, useCloudTranslationTrial)) c.loadBooleanValue(prefs)
        cloudTranslationProviderType.value = prefs.getString(cloudTranslationProviderType.key, cloudTranslationProviderType.default)!!
    }
}
