package com.pelvania.mobile.app

// Opens the card's entry only while the album surface is active.
internal class MemoryAlbumEntranceClick(
    private val isActiveSurface: Boolean,
    private val onOpenEntry: (MemoryAlbumEntranceKey) -> Unit,
    private val card: MemoryAlbumEntranceCardModel,
) : Function0<Unit> {
    override operator fun invoke() {
        // Taps are dropped while inactive. The flag is fixed at construction, so a new instance is
        // needed when it changes.
        if (isActiveSurface) {
            onOpenEntry(card.key)
        }
    }
}
