// Stand-in for the Kidoz ad SDK: where a content panel and its handle stand.
package com.kidoz.sdk.api.ui_views.panel_view

enum class PANEL_TYPE { BOTTOM }

enum class HANDLE_POSITION { START }
