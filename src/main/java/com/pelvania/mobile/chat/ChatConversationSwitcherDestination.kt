/*
 * One switcher entry, with its mode, label, avatar kind and selection flag.
 */
package com.pelvania.mobile.chat

data class ChatConversationSwitcherDestination(
    val mode: ChatConversationMode,
    val label: String,
    val kind: DuoAvatarKind,
    val selected: Boolean,
)
