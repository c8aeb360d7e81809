/*
 * Opens the stored card by passing its key to onOpenEntry, but only while isActiveSurface is true.
 */
package com.pelvania.mobile.app

internal class MemoryAlbumBoundEntryOpenAction3(
    private val isActiveSurface: Boolean,
    private val onOpenEntry: (MemoryAlbumEntranceKey) -> Unit,
    private val card: MemoryAlbumEntranceCardModel,
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) onOpenEntry(card.key)
    }
}
