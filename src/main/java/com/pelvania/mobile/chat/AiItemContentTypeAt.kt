package com.pelvania.mobile.chat

// Lazy list content type, split by message author.
internal class AiItemContentTypeAt(
    private val items: List<AiChatMessage>,
) : (Int) -> String {
    /**
     * There are only two types, so a row can be reused for any other message from the same author.
     */
    override fun invoke(index: Int): String = if (items[index].isFromUser) "ai-private-user-message" else "ai-private-assistant-message"
}
