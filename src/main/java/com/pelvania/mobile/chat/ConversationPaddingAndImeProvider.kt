/*
 * Bundles the latest bottom padding and keyboard visibility into one pair, the shape that
 * ConversationBottomPaddingScroller consumes.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State

private class ConversationPaddingAndImeProvider(
    private val latestBottomContentPaddingPx: State<Int>,
    private val latestImeVisible: State<Boolean>,
) : () -> Pair<Int, Boolean> {
    override fun invoke(): Pair<Int, Boolean> =
        latestBottomContentPaddingPx.value to latestImeVisible.value
}
