// Stand-in for the Kidoz ad SDK: the interstitial listener types that KidozService implements.
package com.kidoz.sdk.api.ui_views.interstitial

abstract class BaseInterstitial {
    interface IOnInterstitialEventListener {
        fun onNoOffers()
        fun onClosed()
        fun onOpened()
        fun onReady()
        fun onLoadFailed()
    }

    interface IOnInterstitialRewardedEventListener {
        fun onRewardReceived()
        fun onRewardedStarted()
    }
}
