// Stand-in for the Kidoz ad SDK's listener types, with the methods that KidozService overrides.
package com.kidoz.sdk.api.interfaces

interface SDKEventListener {
    fun onInitSuccess()
    fun onInitError(error: String)
}

interface IOnPanelViewEventListener {
    fun onPanelViewCollapsed()
    fun onPanelViewExpanded()
    fun onPanelReady()
}

open class FlexiViewListener {
    open fun onViewReady() {}
    open fun onViewHidden() {}
    open fun onViewVisible() {}
}
