/*
 * Builds the item content for a lazy list of lyric lines. For each index, it passes that line's
 * text, the index and the shared display state to SoloCoReadingLyricLine. The index must lie
 * within items, or the lookup throws.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.ranges.IntRange

internal fun SoloCoReadingLyricLineItemContent(
    items: List<String>,
    boundedCurrentIndex: Int,
    lyricWindow: IntRange,
    selectableUntilLineIndex: Int?,
    busy: Boolean,
    recording: Boolean,
    onSelectLine: (Int) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    SoloCoReadingLyricLine(
        items[index],
        index,
        boundedCurrentIndex,
        lyricWindow,
        selectableUntilLineIndex,
        busy,
        recording,
        onSelectLine
    )
}
