package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

/**
 * Progress values are stored unchanged, with no clamping to any range.
 */
class ExportProgressUpdater internal constructor(
    private val latestSurfaceActive: LatestSurfaceActive,
    private val exportProgress: MutableState<Float>,
) {
    internal suspend fun update(progress: Float) {
        // Progress is dropped once the editor surface is no longer current.
        if (latestSurfaceActive.value) {
            exportProgress.value = progress
        }
    }
}
