/*
 * Suspends until the warm-scene surface state holds exactly the target surface, then returns that
 * surface.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

private suspend fun awaitWarmSceneReadySurface(
    warmSceneReadySurface: MutableState<MobileAppShellSurface?>,
    targetSurface: MobileAppShellSurface,
): MobileAppShellSurface? {
    // snapshotFlow emits the current value first, so this returns at once if the target is already
    // set; the match is by identity, not equality.
    return snapshotFlow { warmSceneReadySurface.value }
        .first { it === targetSurface }
}
