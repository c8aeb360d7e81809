package com.pelvania.mobile.chat

/**
 * PELVANIA is a separate sender, neither SELF nor PARTNER.
 */
enum class ChatMessageSenderIdentity {
    SELF,
    PARTNER,
    PELVANIA,
}
