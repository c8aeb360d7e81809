/*
 * Composes one entrance row for the card at a given index. The row's click is a remembered
 * MemoryAlbumEntranceClick, keyed on the surface flag, the open callback and the card.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MemoryAlbumItemContent(
    private val items: List<MemoryAlbumEntranceCardModel>,
    private val isActiveSurface: Boolean,
    private val onOpenEntry: (MemoryAlbumEntranceKey) -> Unit,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, because items[index] throws for any index out of range.
        val card = items[index]
        MemoryAlbumEntranceRow(
            model = card,
            onClick = remember(isActiveSurface, onOpenEntry, card) {
                MemoryAlbumEntranceClick(
                    isActiveSurface = isActiveSurface,
                    onOpenEntry = onOpenEntry,
                    card = card,
                )
            },
        )
    }
}
