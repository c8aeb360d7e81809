/*
 * Immutable chat message record whose isFromUser check depends only on its role being "user".
 */
package com.pelvania.mobile.chat

internal data class AiChatMessage(
    val id: String,
    val role: String,
    val kind: String,
    val text: String,
    val createdAt: String,
    val sendState: String = "sent",
    val clientMessageId: String? = null
) {
    val isFromUser: Boolean
        get() = role == "user"
}
