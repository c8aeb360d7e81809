/*
 * Size callback storing the measured footer height in pixels into shared Compose state.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

class FooterHeightSetterAlt(
    private val measuredFooterHeightPx: MutableIntState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Width is ignored.
        measuredFooterHeightPx.intValue = size.height
    }
}
