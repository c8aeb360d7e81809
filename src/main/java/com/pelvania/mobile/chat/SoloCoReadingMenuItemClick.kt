/*
 * Handles the solo co-reading menu item: it sets the shared expanded state to false and then calls
 * the open callback.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingMenuItemClick(
    private val onOpenSoloCoReading: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Collapse the menu before opening solo co-reading.
        expanded.value = false
        onOpenSoloCoReading()
    }

}
