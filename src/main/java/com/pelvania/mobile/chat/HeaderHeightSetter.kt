/*
 * Size callback that writes a measured header's pixel height into shared Compose state.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

class HeaderHeightSetter(
    private val measuredHeaderHeightPx: MutableIntState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Width is ignored.
        measuredHeaderHeightPx.intValue = size.height
    }
}
