/*
 * Immutable bundle of per-message display decisions: cluster position, avatar, meta and separator
 * flags, optional labels.
 */
package com.pelvania.mobile.chat

data class ChatMessageDecorationModel(
    val clusterPosition: ChatMessageClusterPosition,
    val showAvatar: Boolean,
    val showMeta: Boolean,
    val showTimestampSeparator: Boolean,
    val separatorLabel: String? = null,
    val metaTimeLabel: String? = null,
)
