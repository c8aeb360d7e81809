/*
 * Holds one shell navigation step as an immutable value: the surface being left, the surface, base
 * surface, history, tab and per-tab histories being entered, and the swipe-back transition. Chat
 * mode and profile or contract route histories are optional and default to null.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

internal data class MobileShellNavigationTransaction(
    val transactionId: Long,
    val sourceSurface: MobileAppShellSurface,
    val targetSurface: MobileAppShellSurface,
    val targetBaseSurface: MobileAppShellSurface,
    val targetHistory: List<MobileAppShellSurface>,
    val targetTab: MobileAppTab,
    val targetTabHistories: Map<MobileAppTab, List<MobileAppShellSurface>>,
    val transition: SwipeBackSceneTransition,
    val targetChatConversationMode: ChatConversationMode? = null,
    val targetProfileRouteHistory: List<ProfileSettingsRoute>? = null,
    val targetPelvaniaContractRouteHistory: List<PelvaniaContractRoute>? = null
) {
    init {
        // Construction throws IllegalArgumentException for zero or negative ids, so every instance
        // holds a positive id.
        require(transactionId > 0L) { "Navigation transaction id must be positive." }
    }
}
