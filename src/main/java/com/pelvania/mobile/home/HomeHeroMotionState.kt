/*
 * Groups ten independent boolean flags into one immutable value. Because it is a data class, two
 * snapshots with identical flags compare equal.
 */
package com.pelvania.mobile.home

internal data class HomeHeroMotionState(
    val assetWorkEnabled: Boolean,
    val motionActive: Boolean,
    val idleMotionEnabled: Boolean,
    val expressionMotionEnabled: Boolean,
    val surfaceActive: Boolean,
    val lifecycleResumed: Boolean,
    val windowFocused: Boolean,
    val reducedMotion: Boolean,
    val touchExplorationEnabled: Boolean,
    val sceneTransitionActive: Boolean,
)
