// Stand-in for the Kidoz ad SDK's panel and flexi view: plain empty views that keep their
// settings and state and tell their listener. No ads are shown.
package com.kidoz.sdk.api

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.kidoz.sdk.api.interfaces.FlexiViewListener
import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener
import com.kidoz.sdk.api.ui_views.flexi_view.FLEXI_POSITION
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE

/**
 * An empty FrameLayout that never loads or shows an ad, unlike the Kidoz panel, which fetches ad
 * content over the network.
 */
class PanelView(activity: Activity) : FrameLayout(activity) {
    private var _listener: IOnPanelViewEventListener? = null
    private var _isExpanded = false
    private var _panelType = PANEL_TYPE.BOTTOM
    private var _handlePosition = HANDLE_POSITION.START

    fun setOnPanelViewEventListener(listener: IOnPanelViewEventListener) {
        _listener = listener
    }

    fun setPanelConfiguration(panelType: PANEL_TYPE, handlePosition: HANDLE_POSITION) {
        _panelType = panelType
        _handlePosition = handlePosition
        _listener?.onPanelReady()
    }

    fun getIsPanelViewExpanded(): Boolean = _isExpanded

    fun expandPanelView() {
        _isExpanded = true
        _listener?.onPanelViewExpanded()
    }

    fun collapsePanelView() {
        _isExpanded = false
        _listener?.onPanelViewCollapsed()
    }
}

class FlexiView(activity: Activity) : FrameLayout(activity) {
    private var _listener: FlexiViewListener? = null
    private var _isAutoShow = true
    private var _position = FLEXI_POSITION.TOP_END

    init {
        visibility = View.GONE
    }

    fun setOnFlexiViewEventListener(listener: FlexiViewListener) {
        _listener = listener
    }

    fun setAutoShow(isAutoShow: Boolean) {
        _isAutoShow = isAutoShow
    }

    // Ready once positioned, which KidozService does last; it shows itself only with auto show.
    fun setFlexiViewInitialPosition(position: FLEXI_POSITION) {
        _position = position
        _listener?.onViewReady()
        if (_isAutoShow) {
            showFlexiView()
        }
    }

    fun showFlexiView() {
        visibility = View.VISIBLE
        _listener?.onViewVisible()
    }

    fun hideFlexiView() {
        visibility = View.GONE
        _listener?.onViewHidden()
    }
}
