/*
 * Size callback that writes a measured footer's pixel height into shared Compose state.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

class FooterHeightSetter(
    private val measuredFooterHeightPx: MutableIntState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Width is ignored.
        measuredFooterHeightPx.intValue = size.height
    }
}
