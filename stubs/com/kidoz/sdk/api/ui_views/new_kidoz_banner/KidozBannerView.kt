// Stand-in for the Kidoz ad SDK's banner: a plain empty view; loading always finds a banner at
// once, and showing makes the view visible. No ads are shown.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener

enum class BANNER_POSITION { BOTTOM_CENTER }

class KidozBannerView(activity: Activity) : FrameLayout(activity) {
    private var _listener: KidozBannerListener? = null
    private var _position = BANNER_POSITION.BOTTOM_CENTER

    init {
        visibility = View.GONE
    }

    fun setBannerPosition(position: BANNER_POSITION) {
        _position = position
    }

    fun setKidozBannerListener(listener: KidozBannerListener) {
        _listener = listener
    }

    fun load() {
        _listener?.onBannerReady()
    }

    fun show() {
        visibility = View.VISIBLE
        _listener?.onBannerViewAdded()
    }
}
