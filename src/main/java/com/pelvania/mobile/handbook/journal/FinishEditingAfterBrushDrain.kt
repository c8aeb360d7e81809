package com.pelvania.mobile.handbook.journal

import kotlinx.coroutines.sync.Mutex

internal suspend fun finishEditingAfterBrushDrain(
    latestSurfaceActive: LatestSurfaceActive,
    onBack: () -> Unit,
    brushCommitGateMutex: Mutex,
) {
    // The check comes after this wait because the surface can stop being current while suspended
    // here.
    brushCommitGateMutex.awaitBrushCommitDrain()
    // Leaves only after pending brush commits are drained and the surface is still current.
    if (latestSurfaceActive.value) {
        onBack()
    }
}
