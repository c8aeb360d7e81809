/*
 * Scrolls the conversation list by the change in bottom padding on each emitted padding and IME
 * pair, which keeps visible content anchored while the list is pinned, the keyboard is shown, or
 * the keyboard has just hidden. The previous padding and previous IME visibility live in shared
 * Ref holders. Each emission reads these holders and then overwrites them.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class BottomPaddingScrollCollector(
    private val previousBottomPaddingPx: Ref.ObjectRef<Int?>,
    private val latestKeepConversationBottomPinned: State<Boolean>,
    private val previousImeVisible: Ref.BooleanRef,
    private val listState: LazyListState
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val currentBottomPaddingPx = value.first
        val currentImeVisible = value.second
        val previousValue = previousBottomPaddingPx.element
        // The holder is overwritten before the delta is computed, so the next emission compares
        // against this one. The first emission sees null and never scrolls.
        previousBottomPaddingPx.element = currentBottomPaddingPx
        val scrollDeltaPx = previousValue?.let { previous ->
            conversationBottomPaddingScrollDeltaPx(
                previousBottomPaddingPx = previous,
                currentBottomPaddingPx = currentBottomPaddingPx
            )
        } ?: 0f
        // The previous IME visibility also counts, so the emission on which the keyboard closes
        // still scrolls.
        val shouldKeepVisibleContentAnchored =
            latestKeepConversationBottomPinned.value ||
                currentImeVisible ||
                previousImeVisible.element
        previousImeVisible.element = currentImeVisible
        // The list scrolls only when all three conditions hold. A zero delta, for example padding
        // going from 120 to 120, skips the call.
        if (
            previousValue != null &&
            shouldKeepVisibleContentAnchored &&
            scrollDeltaPx != 0f
        ) {
            listState.scrollBy(scrollDeltaPx)
        }
    }
}
