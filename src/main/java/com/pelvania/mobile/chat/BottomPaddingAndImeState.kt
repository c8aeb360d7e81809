/*
 * Reads the latest conversation-list bottom padding in pixels and the IME visibility as one pair,
 * taking both from their State holders at each call.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State

private class BottomPaddingAndImeState(
    private val latestConversationListBottomPaddingPx: State<Int>,
    private val latestImeVisible: State<Boolean>
) : () -> Pair<Int, Boolean> {
    override fun invoke(): Pair<Int, Boolean> =
        latestConversationListBottomPaddingPx.value to latestImeVisible.value
}
