/*
 * Holds a consume pass's outcome: the thread state, four event counts, and animation pointers that
 * default to an empty list.
 */
package com.pelvania.mobile.chat

data class ChatRealtimeConsumeResult(
    val state: ChatThreadState,
    val claimed: Int,
    val handled: Int,
    val acked: Int,
    val failed: Int,
    val decisionWheelAnimationPointers: List<DecisionWheelAnimationPointer> = emptyList()
)
