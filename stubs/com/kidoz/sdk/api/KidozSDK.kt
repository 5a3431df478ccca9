// Stand-in for the Kidoz ad SDK, which no registry serves: no network and no real ads, only the
// members that KidozService calls, so that its code runs to its end.
package com.kidoz.sdk.api

import android.app.Activity
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView

object KidozSDK {
    private var _isLoggingEnabled = false
    private var _listener: SDKEventListener? = null

    fun setLoggingEnabled(isEnabled: Boolean) {
        _isLoggingEnabled = isEnabled
    }

    fun setSDKListener(listener: SDKEventListener) {
        _listener = listener
    }

    fun initialize(activity: Activity, publisherId: String, securityToken: String) {
        _listener?.onInitSuccess()
    }

    fun getKidozBanner(activity: Activity): KidozBannerView {
        return KidozBannerView(activity)
    }
}
