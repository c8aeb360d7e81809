/*
 * Builds normalized scene keys and decides how shell scenes are rendered. mobileShellSceneKey
 * keeps each surface-specific field only when its surface matches and turns blank ids into null.
 * The render helpers map whether a surface is active, or whether it is the memory album, to
 * PREVIEW or FULL, and a watchdog delay is derived from a transition's duration.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface

/**
 * Ids are trimmed and dropped when empty, and each is checked against its surface. For example,
 * diaryId "  " with PELVANIA_DIARY gives null, and " d1 " with CHAT also gives null because the
 * surface differs. accountId ignores the surface: a missing or blank value falls back to the
 * trimmed accountId of relationshipScopeKey, which is itself kept as given.
 */
internal fun mobileShellSceneKey(
    surface: MobileAppShellSurface,
    lifeScreenRouteSurface: LifeScreenRouteSurface? = null,
    sharedMomentsTab: SharedMomentsChromeTab? = null,
    diaryId: String? = null,
    pelvaniaContractRoute: PelvaniaContractRoute? = null,
    coReadingRecordId: String? = null,
    privateSavedContentItemId: String? = null,
    chatConversationMode: ChatConversationMode? = null,
    profileSettingsRoute: ProfileSettingsRoute? = null,
    accountId: String? = null,
    relationshipScopeKey: MobileRelationshipScopeKey? = null,
): MobileShellSceneKey = MobileShellSceneKey(
    surface = surface,
    lifeScreenRouteSurface =
        lifeScreenRouteSurface.takeIf { surface == MobileAppShellSurface.LIFE_SCREEN },
    sharedMomentsTab =
        sharedMomentsTab.takeIf { surface == MobileAppShellSurface.LIFE_CAPSULE },
    diaryId = diaryId?.trim()?.takeIf { it.isNotEmpty() }.takeIf { surface == MobileAppShellSurface.PELVANIA_DIARY },
    pelvaniaContractRoute =
        pelvaniaContractRoute.takeIf { surface == MobileAppShellSurface.PELVANIA_CONTRACT },
    coReadingRecordId = coReadingRecordId
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        .takeIf { surface == MobileAppShellSurface.CO_READING_RECORDS },
    privateSavedContentItemId = privateSavedContentItemId
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        .takeIf {
            // Saved content ids are kept for both the CHAT_FAVORITES and PRIVATE_MEMORY surfaces.
            surface == MobileAppShellSurface.CHAT_FAVORITES ||
                surface == MobileAppShellSurface.PRIVATE_MEMORY
        },
    chatConversationMode =
        chatConversationMode.takeIf { surface == MobileAppShellSurface.CHAT },
    profileSettingsRoute =
        profileSettingsRoute.takeIf { surface == MobileAppShellSurface.PROFILE_SETTINGS },
    accountId = accountId?.trim()?.takeIf { it.isNotEmpty() }
        ?: relationshipScopeKey?.accountId?.trim()?.takeIf { it.isNotEmpty() },
    relationshipScopeKey = relationshipScopeKey,
)

/**
 * Returns PREVIEW only when the surface is inactive and renderCompleteInactiveSurface is false, so
 * an active surface always gets FULL.
 */
internal fun resolveMobileShellSceneRenderMode(
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean,
    renderCompleteInactiveSurface: Boolean = false,
): MobileShellSceneRenderMode {
    return if (
        !renderCompleteInactiveSurface &&
        !isActiveSurface
    ) {
        MobileShellSceneRenderMode.PREVIEW
    } else {
        MobileShellSceneRenderMode.FULL
    }
}

/**
 * Returns true only for MEMORY_ALBUM, which marks it for complete rendering while inactive.
 */
internal fun shouldRenderCompleteInactiveMobileShellSurface(surface: MobileAppShellSurface): Boolean {
    return surface == MobileAppShellSurface.MEMORY_ALBUM
}

internal fun shouldRenderMobileShellScenePreview(renderMode: MobileShellSceneRenderMode): Boolean {
    return renderMode == MobileShellSceneRenderMode.PREVIEW
}

/**
 * True only on the diary surface while a diary with a non-blank id is selected.
 */
internal fun shouldRenderDiaryListBackPreview(
    surface: MobileAppShellSurface,
    selectedDiaryId: String?,
): Boolean = surface == MobileAppShellSurface.PELVANIA_DIARY &&
    !selectedDiaryId.isNullOrBlank()

internal fun mobileShellSceneTransitionWatchdogDelayMs(
    durationMs: Long,
): Long {
    // Adds 750 ms to the duration, treating a negative duration as zero, and never returns less
    // than 1000 ms. For example, 300 gives 1050, 100 gives 1000 and -50 gives 1000.
    return (durationMs.coerceAtLeast(0L) + 750L).coerceAtLeast(1_000L)
}

/**
 * Route content is shown only on the active surface while no scene transition is active.
 */
internal fun shouldRenderMobileShellRouteContent(
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean,
): Boolean = isActiveSurface && !sceneTransitionActive
