/*
 * Holds the active mode alongside the destinations listed in the switcher.
 */
package com.pelvania.mobile.chat

data class ChatConversationSwitcherModel(
    val activeMode: ChatConversationMode,
    val destinations: List<ChatConversationSwitcherDestination>,
)
