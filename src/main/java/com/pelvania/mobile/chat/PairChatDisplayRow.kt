package com.pelvania.mobile.chat

/**
 * copy(item = ...) keeps the old coveredMessageIds, so pass both when replacing item.
 */
data class PairChatDisplayRow(
    val item: ChatMessageItem,
    val previousItem: ChatMessageItem?,
    val nextItem: ChatMessageItem?,
    // 交互聚合计数；默认值 1 表示无压合。
    val interactionAggregateCount: Int = 1,
    // 该行覆盖的原始 messageId 列表。
    // 默认值为 [item.messageId]，即仅覆盖 item 本身。
    val coveredMessageIds: List<String> = listOf(item.messageId)
)
