/*
 * Requests older chat history when an emitted list position is near the top, reading the latest
 * loading, has-more and loader values at each emission.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class PairChatOlderHistoryTrigger(
    private val initialConversationPositioned: MutableState<Boolean>,
    private val latestHistoryLoading: State<Boolean>,
    private val latestHasMoreHistory: State<Boolean>,
    private val latestLoadOlderMessages: State<() -> Unit>,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val firstVisibleItemIndex = value.first
        val firstVisibleItemScrollOffset = value.second
        val userDragging = value.third
        // Every condition must hold: the initial positioning is done, the third value is true, no
        // load is running, more history exists, and the index is 1 or less with an offset of 24 or
        // less. For example, (1, 20, true) loads, but (2, 0, true) does not.
        if (
            initialConversationPositioned.value &&
            userDragging &&
            !latestHistoryLoading.value &&
            latestHasMoreHistory.value &&
            (firstVisibleItemIndex <= 1 && firstVisibleItemScrollOffset <= 24)
        ) {
            latestLoadOlderMessages.value()
        }
    }
}
