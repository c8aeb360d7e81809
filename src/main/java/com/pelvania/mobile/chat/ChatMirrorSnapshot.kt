/*
 * Immutable thread mirror state where every field has a default: a blank id, a null cursor and
 * empty lists.
 */
package com.pelvania.mobile.chat

data class ChatMirrorSnapshot(
    val threadId: String = "",
    val nextCursor: String? = null,
    val messageJsonItems: List<String> = emptyList(),
    val hiddenMessageKeys: List<String> = emptyList(),
)
