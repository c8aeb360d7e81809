/*
 * Holds what is recorded for one accepted chat interaction, with timestamps kept as strings and
 * the created and reply messages defaulting to null.
 */
package com.pelvania.mobile.chat

data class PairChatInteractionReceipt(
    val interactionId: String,
    val spaceId: String,
    val kind: String,
    val negative: Boolean,
    val homepageEligible: Boolean,
    val route: String,
    val ttlMs: Int,
    val expiresAt: String,
    val acceptedAt: String,
    val createdMessage: ChatMessageItem? = null,
    val replyMessage: ChatMessageItem? = null
)
