// Stand-in for the Kidoz ad SDK's interstitial: loading always finds an ad at once, and showing
// it opens and closes it (a rewarded video rewards in between). No ads are shown.
package com.kidoz.sdk.api

import android.app.Activity
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial

class KidozInterstitial(activity: Activity, private val _adType: AD_TYPE) : BaseInterstitial() {
    enum class AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    private var _listener: IOnInterstitialEventListener? = null
    private var _rewardedListener: IOnInterstitialRewardedEventListener? = null
    private var _isLoaded = false

    fun setOnInterstitialEventListener(listener: IOnInterstitialEventListener) {
        _listener = listener
    }

    fun setOnInterstitialRewardedEventListener(listener: IOnInterstitialRewardedEventListener) {
        _rewardedListener = listener
    }

    fun isLoaded(): Boolean = _isLoaded

    fun loadAd() {
        _isLoaded = true
        _listener?.onReady()
    }

    // A loaded ad is used up by showing it.
    fun show() {
        if (_isLoaded) {
            _isLoaded = false
            _listener?.onOpened()
            if (_adType == AD_TYPE.REWARDED_VIDEO) {
                _rewardedListener?.onRewardedStarted()
                _rewardedListener?.onRewardReceived()
            }
            _listener?.onClosed()
        }
    }
}
