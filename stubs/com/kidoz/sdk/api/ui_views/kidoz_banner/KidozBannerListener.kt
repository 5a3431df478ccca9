// Stand-in for the Kidoz ad SDK: the banner listener that KidozService implements.
package com.kidoz.sdk.api.ui_views.kidoz_banner

interface KidozBannerListener {
    fun onBannerViewAdded()
    fun onBannerReady()
    fun onBannerError(errorMsg: String)
    fun onBannerClose()
}
