package com.pelvania.mobile.profile

import com.pelvania.mobile.swipeback.SwipeBackSceneTransition
import com.pelvania.mobile.swipeback.SwipeBackSceneTransitionMode

// The shell's scene transition for a profile route change: none for the same route, a fade for a
// replacement, else forward into a deeper page and backward out of it. Reduced motion runs it in
// no time.
fun profileSettingsSceneTransition(
    currentRoute: ProfileSettingsRoute,
    targetRoute: ProfileSettingsRoute,
    replaceCurrent: Boolean,
    durationMs: Long,
    enterDurationMs: Int,
    exitDurationMs: Int,
    reduceMotion: Boolean,
): SwipeBackSceneTransition? {
    if (currentRoute == targetRoute) return null
    val currentDepth = profileSettingsInitialRouteHistory(currentRoute).size
    val targetDepth = profileSettingsInitialRouteHistory(targetRoute).size
    val mode = when {
        replaceCurrent -> SwipeBackSceneTransitionMode.FADE_THROUGH
        targetDepth < currentDepth -> SwipeBackSceneTransitionMode.BACKWARD
        else -> SwipeBackSceneTransitionMode.FORWARD
    }
    return if (reduceMotion) {
        SwipeBackSceneTransition(mode, durationMs = 0L)
    } else {
        SwipeBackSceneTransition(mode, durationMs, enterDurationMs.toLong(), exitDurationMs.toLong())
    }
}
