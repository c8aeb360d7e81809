/*
 * Identifies a shell scene by its surface plus optional details for that surface, an account and a
 * relationship scope. Because it is a data class, two keys are equal only when every field
 * matches.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface

/**
 * mobileShellSceneKey clears fields that don't belong to the surface, while direct construction
 * keeps whatever it is given.
 */
internal data class MobileShellSceneKey(
    val surface: MobileAppShellSurface,
    val lifeScreenRouteSurface: LifeScreenRouteSurface? = null,
    val sharedMomentsTab: SharedMomentsChromeTab? = null,
    val diaryId: String? = null,
    val pelvaniaContractRoute: PelvaniaContractRoute? = null,
    val coReadingRecordId: String? = null,
    val privateSavedContentItemId: String? = null,
    val chatConversationMode: ChatConversationMode? = null,
    val profileSettingsRoute: ProfileSettingsRoute? = null,
    val accountId: String? = null,
    val relationshipScopeKey: MobileRelationshipScopeKey? = null,
)
