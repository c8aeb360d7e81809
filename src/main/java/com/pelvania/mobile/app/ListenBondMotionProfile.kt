/*
 * Groups motion settings in one immutable value; durations are whole milliseconds, and data class
 * equality compares all twelve fields.
 */
package com.pelvania.mobile.app

data class ListenBondMotionProfile(
    val reducedMotion: Boolean,
    val pageDurationMs: Int,
    val pageEnterDurationMs: Int,
    val pageExitDurationMs: Int,
    val fadeDurationMs: Int,
    val controlDurationMs: Int,
    val pageOffsetFraction: Float,
    val chromeHiddenOffsetFraction: Float,
    val controlPressedScale: Float,
    val controlSpringDampingRatio: Float,
    val controlSpringStiffness: Float,
    val decorativeGlowEnabled: Boolean,
)
