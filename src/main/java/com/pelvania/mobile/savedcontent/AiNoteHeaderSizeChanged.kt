/*
 * Size-change callback that records the reported height into shared int state.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

internal class AiNoteHeaderSizeChanged(private val headerHeightPx: MutableIntState) : (IntSize) -> Unit {

        override fun invoke(size: IntSize) {
            // Width is discarded; only height is stored.
            headerHeightPx.intValue = size.height
        }
    }
