/*
 * Scrolls the conversation list by a delta derived from each bottom-padding change, and keeps the
 * previous padding and keyboard state in Ref holders between emissions.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class ConversationBottomPaddingScroller(
    private val previousBottomPaddingPx: Ref.ObjectRef<Int?>,
    private val previousImeVisible: Ref.BooleanRef,
    private val listState: LazyListState,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (bottomContentPaddingPx, imeVisible) = value
        val previousPadding = previousBottomPaddingPx.element
        // The new padding is stored first, so the first emission only sets the baseline and never
        // scrolls.
        previousBottomPaddingPx.element = bottomContentPaddingPx
        val scrollDelta =
            if (previousPadding == null) 0f
            else conversationBottomPaddingScrollDeltaPx(previousPadding, bottomContentPaddingPx)
        // Only follow padding changes while the keyboard is, or just was, visible.
        val shouldScroll = imeVisible || previousImeVisible.element
        // This is updated after shouldScroll is read, so the emission in which the keyboard hides
        // still scrolls once.
        previousImeVisible.element = imeVisible
        if (previousPadding != null && shouldScroll && scrollDelta != 0f) {
            listState.scrollBy(scrollDelta)
        }
    }
}
