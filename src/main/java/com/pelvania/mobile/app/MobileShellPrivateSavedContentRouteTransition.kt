/*
 * Describes one navigation step to a private saved-content route history, with the swipe-back
 * transition to play.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.savedcontent.PrivateSavedContentKind
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

data class MobileShellPrivateSavedContentRouteTransition(
    val transactionId: Long,
    val kind: PrivateSavedContentKind,
    val targetHistory: List<String?>,
    val transition: SwipeBackSceneTransition,
) {
    init {
        // Zero or negative ids throw IllegalArgumentException, so every instance carries an id of
        // at least 1.
        require(transactionId > 0L) { "Navigation transaction id must be positive." }
    }
}
