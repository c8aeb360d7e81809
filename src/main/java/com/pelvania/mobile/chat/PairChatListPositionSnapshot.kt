/*
 * On each call, reads the first visible item index, its scroll offset and whether a scroll is in
 * progress, and returns them as one Triple, the shape PairChatOlderHistoryTrigger collects.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyListState

private class PairChatListPositionSnapshot(
    private val listState: LazyListState,
) : () -> Triple<Int, Int, Boolean> {
    override fun invoke(): Triple<Int, Int, Boolean> = Triple(
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset,
        listState.isScrollInProgress,
    )
}
