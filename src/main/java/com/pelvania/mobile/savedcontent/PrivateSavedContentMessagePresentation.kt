package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.chat.ChatMessageClusterPosition

/**
 * Data class equality compares every field, including the wrapped message, not only stableKey.
 */
data class PrivateSavedContentMessagePresentation(
    val message: PrivateSavedContentMessage,
    val stableKey: String,
    val side: PrivateSavedContentMessageSide,
    val clusterPosition: ChatMessageClusterPosition,
    val showAvatar: Boolean,
    val contentType: String,
)
