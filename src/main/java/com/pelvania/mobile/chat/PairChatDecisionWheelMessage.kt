/*
 * Holds one decision wheel message in a thread: its ids, its sender, target accounts that default
 * to empty, the wheel result, its animation settings and whether recall is allowed.
 */
package com.pelvania.mobile.chat

data class PairChatDecisionWheelMessage(
    val spaceId: String,
    val threadId: String,
    val messageId: String,
    val clientMessageId: String,
    val senderAccountId: String,
    val targetAccountIds: List<String> = emptyList(),
    val result: PairChatDecisionWheelResult,
    val animationKind: String,
    val animationPlayback: String,
    val recallAllowed: Boolean,
    val createdAt: String,
)
