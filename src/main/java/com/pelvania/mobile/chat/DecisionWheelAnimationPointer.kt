/*
 * Immutable record tying a message's ids to a selected account, target account ids, playback and
 * send time.
 */
package com.pelvania.mobile.chat

data class DecisionWheelAnimationPointer(
    val spaceId: String,
    val threadId: String,
    val messageId: String,
    val selectedAccountId: String,
    val targetAccountIds: List<String>,
    val playback: String,
    val sentAt: String,
)
