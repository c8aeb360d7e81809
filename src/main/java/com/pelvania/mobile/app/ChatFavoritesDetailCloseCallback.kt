/*
 * Copies detail visibility into shared state only when this surface is active and the rendered
 * surface equals the displayed one.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class ChatFavoritesDetailCloseCallback(
    private val isActiveSurface: Boolean,
    private val renderedSurface: MobileAppShellSurface,
    private val displaySurface: MobileAppShellSurface,
    private val chatFavoritesDetailVisible: MutableState<Boolean>,
    private val chatFavoritesInitialItemId: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        // If either check fails, the call is ignored and neither state changes.
        if (isActiveSurface && renderedSurface == displaySurface) {
            chatFavoritesDetailVisible.value = visible
            // Hiding also clears the initial item id, so it does not stay set once the detail is
            // closed.
            if (!visible) {
                chatFavoritesInitialItemId.value = null
            }
        }
    }
}
