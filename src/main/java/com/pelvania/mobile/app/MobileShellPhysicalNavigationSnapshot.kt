/*
 * Holds the mobile shell's navigation state as one value: the shared surface history, each tab's
 * own surface history, the selected tab, the chat mode and the back stacks of several nested route
 * kinds.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute

/**
 * As a data class, two snapshots are equal only when every field, including each list and map, is
 * equal; the three String? histories and the account and scope keys may contain or be null.
 */
internal data class MobileShellPhysicalNavigationSnapshot(
    val accountId: String?,
    val relationshipScopeKey: MobileRelationshipScopeKey?,
    val surfaceHistory: List<MobileAppShellSurface>,
    val tabSurfaceHistories: Map<MobileAppTab, List<MobileAppShellSurface>>,
    val selectedTab: MobileAppTab,
    val chatConversationMode: ChatConversationMode,
    val profileRouteHistory: List<ProfileSettingsRoute>,
    val pelvaniaContractRouteHistory: List<PelvaniaContractRoute>,
    val coReadingRecordRouteHistory: List<String?>,
    val chatFavoritesRouteHistory: List<String?>,
    val privateMemoryRouteHistory: List<String?>,
)
