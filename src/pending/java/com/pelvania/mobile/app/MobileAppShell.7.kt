package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatTimelineCardType
import com.pelvania.mobile.chat.ChatUiState

// Shared shell helpers: scene preview and home background decisions, and co-reading card lookup.

fun shouldRenderMobileShellHomePreview(
    surface: MobileAppShellSurface,
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean
): Boolean {
    return shouldRenderMobileShellHomePreview(
        surface = surface,
        renderMode = resolveMobileShellSceneRenderMode(
            isActive = isActiveSurface,
            sceneTransitionActive = sceneTransitionActive
        )
    )
}

fun shouldRenderMobileShellHomePreview(
    surface: MobileAppShellSurface,
    renderMode: MobileShellSceneRenderMode
): Boolean {
    // Surfaces other than HOME never render the preview, whatever the render mode.
    return surface == MobileAppShellSurface.HOME &&
        shouldRenderMobileShellScenePreview(renderMode)
}

// Card ids are compared after trimming; a blank id never matches.
private fun pairThreadContainsCoReadingResultCard(chatState: ChatUiState, cardId: String): Boolean {
    val trimmedCardId = cardId.trim()
    if (trimmedCardId.isEmpty()) {
        return false
    }
    // Items with no timeline card, or a card whose id is null, never match.
    return chatState.items.any { item ->
        item.timelineCard?.let { card ->
            card.type == ChatTimelineCardType.CO_READING_RESULT &&
                card.cardId?.trim() == trimmedCardId
        } == true
    }
}

fun shouldResetPetDiaryToList(
    currentSurface: MobileAppShellSurface,
    requestedDiaryId: String?
): Boolean {
    // Reset only when the diary surface is already showing and no specific diary is requested.
    return currentSurface == MobileAppShellSurface.PELVANIA_DIARY && requestedDiaryId == null
}

fun shouldDecodeMobileShellHomeBackgroundBitmap(
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean
): Boolean {
    // Decode only for the active surface and while no scene transition is running.
    return isActiveSurface && !sceneTransitionActive
}

fun shouldDecodeMobileShellHomeBackgroundOffMainThread(): Boolean {
    return true
}
