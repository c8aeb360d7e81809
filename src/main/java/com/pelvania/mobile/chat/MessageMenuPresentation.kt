package com.pelvania.mobile.chat

// Labels and texts of the pair chat's message long-press menu and list scrolling.

internal fun messageLongPressMenuLabel(action: MessageMenuActionKey): String =
    when (action) {
        MessageMenuActionKey.QUOTE -> "引用"
        MessageMenuActionKey.RECALL -> "撤回"
        MessageMenuActionKey.COPY -> "复制"
        MessageMenuActionKey.FAVORITE -> "收藏"
        MessageMenuActionKey.NOTE -> "存为笔记"
        MessageMenuActionKey.DELETE -> "删除"
        MessageMenuActionKey.MULTI_SELECT -> "多选"
        MessageMenuActionKey.MORE -> "更多"
    }

internal fun messageLongPressMenuContentDescription(action: MessageMenuActionKey): String =
    if (action == MessageMenuActionKey.MORE) "更多消息操作" else messageLongPressMenuLabel(action) + "这条消息"

/** Only a text message that was not recalled has text to copy. */
internal fun copyableMessageText(item: ChatMessageItem): String? =
    item.body.takeIf { item.kind.trim().lowercase() == "text" && !isRecalledMessage(item) }

/** A bottom padding that grows by N pixels scrolls the list by N so the visible rows stay put. */
internal fun conversationBottomPaddingScrollDeltaPx(previousBottomPaddingPx: Int, currentBottomPaddingPx: Int): Float =
    (currentBottomPaddingPx - previousBottomPaddingPx).toFloat()

/** Only a message the server holds (sent, not recalled) can be quoted. */
internal fun buildComposerQuote(item: ChatMessageItem): ChatMessageQuote? {
    val messageId = item.messageId.trim()
    if (messageId.isEmpty() || messageId.startsWith("pending-") || item.sendState != "sent" || isRecalledMessage(item)) {
        return null
    }
    return ChatMessageQuote(
        messageId = messageId,
        senderAccountId = item.senderAccountId,
        kind = item.kind,
        textPreview = item.body.trim().ifEmpty { null },
        mediaKind = item.kind.takeIf { it != "text" },
        createdAt = item.createdAt,
    )
}
