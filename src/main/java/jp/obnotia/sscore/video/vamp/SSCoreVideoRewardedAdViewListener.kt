/*
 * Callbacks from a rewarded video view, each given that view first. They cover the video's
 * preparation, progress and end, mute and buffering changes and errors. They also cover the user's
 * taps on the ad, link text, install button and information mark, the closing, and the appearance
 * of the end-card web page.
 */
package jp.obnotia.sscore.video.vamp

import jp.obnotia.sscore.video.base.SSCorePlayerError

/** Hears what happens in a rewarded video view: the video's progress and end, and the user's taps. */
interface SSCoreVideoRewardedAdViewListener {
    fun onPrepared(view: SSCoreVideoRewardedAdView, durationMs: Int)
    fun onProgress(view: SSCoreVideoRewardedAdView, currentMs: Int, durationMs: Int)
    fun onCompleted(view: SSCoreVideoRewardedAdView)
    /**
     * The only callback here that returns a value.
     */
    fun onCanSkip(view: SSCoreVideoRewardedAdView): Boolean
    fun onSkipped(view: SSCoreVideoRewardedAdView)
    fun onMuteStateChanged(view: SSCoreVideoRewardedAdView, mute: Boolean)
    fun onBuffering(view: SSCoreVideoRewardedAdView, bufferState: Int)
    fun onError(view: SSCoreVideoRewardedAdView, error: SSCorePlayerError)
    fun onAdClicked(view: SSCoreVideoRewardedAdView, url: String)
    fun onLinkTextTapped(view: SSCoreVideoRewardedAdView)
    fun onInstallButtonClicked(view: SSCoreVideoRewardedAdView, title: String, appInstall: Boolean)
    fun onIMarkClicked(view: SSCoreVideoRewardedAdView, url: String)
    fun onEndCardWebViewShown(view: SSCoreVideoRewardedAdView)
    fun onClosed(view: SSCoreVideoRewardedAdView)
}
