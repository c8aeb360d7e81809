package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingScrollSpeedUp(private val isActiveSurface: Boolean, private val scrollSpeed: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        // Ignored while the surface is inactive; moves up one step.
        if (isActiveSurface) {
            scrollSpeed.value = stepSoloCoReadingScrollSpeed(scrollSpeed.value, 1)
        }
    }
}
