/*
 * Bundles a profile settings history and its swipe-back transition under a transaction id, and
 * rejects a zero or negative id when constructed.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

internal data class MobileShellProfileRouteTransition(
    val transactionId: Long,
    val targetHistory: List<ProfileSettingsRoute>,
    val transition: SwipeBackSceneTransition,
) {
    init {
        require(transactionId > 0L) { "Navigation transaction id must be positive." }
    }
}
