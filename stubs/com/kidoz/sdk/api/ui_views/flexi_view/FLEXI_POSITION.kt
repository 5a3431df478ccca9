// Stand-in for the Kidoz ad SDK: where a flexi view first stands.
package com.kidoz.sdk.api.ui_views.flexi_view

enum class FLEXI_POSITION { TOP_END }
