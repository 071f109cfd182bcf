/*
 * Shows one banner ad from Google Mobile Ads' AdManagerAdView inside a given RelativeLayout and
 * forwards lifecycle calls to it. createAdView builds the view, pins it to the top center of the
 * area, attaches a listener that logs results and reports errors, clicks and impressions to
 * analytics, then starts a load. The view lives in one nullable field that onPause, onResume and
 * onDestroy share. They skip it before createAdView has run, or after a SecurityException during
 * loading has cleared it. startAd, onStart, onStop and onWindowFocusChanged do nothing.
 */
package com.fennoria.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_core.util.adutil.AdUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AdXWrapper(logger: MyLogger, enabled: Boolean) : AdWrapper(logger, enabled), KoinComponent {

    private var mAdXAdView: AdManagerAdView? = null
    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()

    override fun startAd(activity: Activity) {
    }

    @SuppressLint("MissingPermission")
    override fun createAdView(activity: Activity, adArea: RelativeLayout) {
        // AdX
        mAdXAdView = AdManagerAdView(activity).also {
            it.adUnitId = "/00000000/ad_unit_id_placeholder"
            it.setAdSizes(AdSize.BANNER)
            // The height is fixed at 50dp to match AdSize.BANNER, which is 320x50 dp, and the
            // width wraps the ad.
            val adParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                TkUtil.dipToPixel(activity, 50)
            )
            adParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            adArea.addView(it, adParams)
        }

        val adRequest = AdRequest.Builder().build()
        mAdXAdView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                logger.d("AdX ad onAdLoaded")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                val errorCode = adError.code
                val msg = AdUtil.adMobErrorCodeToMessage(errorCode)
                val msgText = "AdX: onAdFailedToLoad[$errorCode][$msg]"
                logger.e(msgText)
                // The readable message becomes part of the event path, so each error kind is
                // counted as its own analytics item.
                firebaseAnalytics.selectItem("/ad_event/adx/error/$msg")
                AdUtil.addErrorTextViewIfDebugMode(adArea, msgText, activity)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                firebaseAnalytics.selectItem("/ad_event/adx/clicked")
            }

            override fun onAdImpression() {
                super.onAdImpression()
                logger.d("AdX ad onAdImpression")
                firebaseAnalytics.selectItem("/ad_event/adx/impression")
            }
        }

        // If loading throws SecurityException, the reference is dropped so the lifecycle methods
        // skip the view, and the whole ad area is hidden. The view itself stays attached to the
        // area.
        try {
            mAdXAdView?.loadAd(adRequest)
        } catch (e: SecurityException) {
            mAdXAdView = null
            adArea.visibility = View.GONE
        }
    }

    override fun getAdditionalInfo(): String {
        return ""
    }

    override fun onStart(activity: Activity, adArea: RelativeLayout) {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
        // This guard skips logging and destroy when no view was created or the failed load cleared
        // it.
        if (mAdXAdView != null) {
            logger.dd("AdX ad destroy")
            mAdXAdView?.destroy()
        }
    }

    override fun onPause() {
        if (mAdXAdView != null) {
            logger.dd("AdX ad pause")
            mAdXAdView?.pause()
        }
    }

    override fun onResume() {
        if (mAdXAdView != null) {
            logger.dd("AdX ad resume")
            mAdXAdView?.resume()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }
}
