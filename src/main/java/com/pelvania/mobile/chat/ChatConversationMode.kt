/*
 * The two conversation modes a chat can switch between: PAIR and AI.
 */
package com.pelvania.mobile.chat

enum class ChatConversationMode {
    PAIR,
    AI,
}
