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

/**
 * Moves the solo scroll speed by [steps] tenths, kept within 0.5..1.5 (the range the session
 * accepts) and rounded to one decimal, e.g. 1.0 up one step gives 1.1.
 */
internal fun stepSoloCoReadingScrollSpeed(speed: Float, steps: Int): Float =
    ((Math.round(speed * 10f) + steps) / 10f).coerceIn(0.5f, 1.5f)
