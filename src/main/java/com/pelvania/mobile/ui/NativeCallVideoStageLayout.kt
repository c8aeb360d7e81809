/*
 * Holds primary and secondary surfaces, with the secondary defaulting to NONE and the placeholder
 * defaulting to off.
 */
package com.pelvania.mobile.ui

data class NativeCallVideoStageLayout(
    val primarySurface: NativeCallVideoSurface,
    val secondarySurface: NativeCallVideoSurface = NativeCallVideoSurface.NONE,
    val showRemotePlaceholder: Boolean = false,
)
