/*
 * Holds a draft's id and text plus its creation time in epoch milliseconds.
 */
package com.pelvania.mobile.chat

data class PairChatDraftJarEntry(
    val id: String,
    val text: String,
    val createdAtEpochMs: Long
)
