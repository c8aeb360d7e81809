package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing

// Lays out the media grid of the world feed composer.
@Composable
private fun ComposerMediaGrid(
    items: List<WorldDraftMedia>,
    onAddMedia: () -> Unit,
    onRemoveMedia: (String) -> Unit,
) {
    // An empty list returns early with a fixed 46.dp add tile instead of a weighted full-width
    // row.
    if (items.isEmpty()) {
        // 空态：单个小 "+" 加号方块，46.dp，左对齐，不占整行空间
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            ComposerAddTile(modifier = Modifier.size(46.dp), onClick = onAddMedia, isAddMore = true)
        }
        return
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // Build the full list of items (media + optional add tile) then partition into rows of 3
        val totalItems = items.size + if (items.size < 9) 1 else 0
        // Only fewer than 9 items get a trailing add tile, so 9 or more items show no add tile.
        // For example, 4 items give indices 0..4, chunked into rows [0,1,2] and [3,4].
        val rows = (0 until totalItems).chunked(3)

        Column(
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            rows.forEach { rowIndices ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Any index at or past items.size can only be the single add tile, since
                    // totalItems exceeds items.size by at most one.
                    rowIndices.forEach { index ->
                        if (index < items.size) {
                            // 媒体方块
                            ComposerMediaTile(
                                media = items[index],
                                modifier = Modifier.weight(1f),
                                onRemove = { onRemoveMedia(items[index].id) },
                            )
                        } else {
                            // 加号方块（占位）
                            ComposerAddTile(
                                modifier = Modifier.weight(1f),
                                onClick = onAddMedia,
                            )
                        }
                    }
                    // 行中剩余空位用透明 Spacer 填充，保持列对齐
                    repeat(3 - rowIndices.size) {
                        // Each missing slot gets a weighted Spacer so a short last row keeps
                        // one-third-width tiles aligned with the full rows above it.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
