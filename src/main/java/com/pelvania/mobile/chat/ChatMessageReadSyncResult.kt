/*
 * Immutable per-message read-sync outcome: a success flag plus a timestamp string.
 */
package com.pelvania.mobile.chat

data class ChatMessageReadSyncResult(
    val messageId: String,
    val synced: Boolean,
    val syncedAt: String,
)
