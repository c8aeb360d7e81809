/*
 * Lowers the solo scroll speed by one tenth while the surface is active, stopping at 0.5. For
 * example, 1.0 becomes 0.9.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingScrollSpeedDown(private val isActiveSurface: Boolean, private val scrollSpeed: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            scrollSpeed.value = stepSoloCoReadingScrollSpeed(scrollSpeed.value, -1)
        }
    }
}
