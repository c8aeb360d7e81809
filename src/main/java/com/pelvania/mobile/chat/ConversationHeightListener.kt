/*
 * Size-change callback that writes only the height of each reported size into shared Compose
 * state; the width is discarded.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** Stores the measured conversation container height. */
private class ConversationHeightListener(
    private val conversationContainerHeightPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        conversationContainerHeightPx.value = size.height
    }
}
