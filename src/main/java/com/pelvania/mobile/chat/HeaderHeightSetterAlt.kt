/*
 * Size callback storing the measured header height in pixels into shared Compose state.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

class HeaderHeightSetterAlt(
    private val measuredHeaderHeightPx: MutableIntState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Width is ignored.
        measuredHeaderHeightPx.intValue = size.height
    }
}
