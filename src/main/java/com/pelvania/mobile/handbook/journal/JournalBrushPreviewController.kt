/*
 * Holds the in-progress stroke points as Compose state so a preview can redraw while drawing.
 * publish replaces the list and advances a revision counter.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class JournalBrushPreviewController {
    var points by mutableStateOf<List<JournalStrokePoint>>(emptyList())
        private set

    var revision by mutableIntStateOf(0)
        private set

    fun publish(nextPoints: List<JournalStrokePoint>) {
        points = nextPoints
        // The revision changes on every publish, even when the new list equals the old one.
        // Readers of revision therefore still see an update that the equality check on points
        // would skip.
        revision += 1
    }
}
