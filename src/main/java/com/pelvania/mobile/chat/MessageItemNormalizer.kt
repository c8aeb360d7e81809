/*
 * Wraps normalizeMessageItem as a function bound to one thread id, always passing
 * allowBlankThreadId as false; null results pass through unchanged.
 */
package com.pelvania.mobile.chat

private class MessageItemNormalizer(
    private val repository: ChatRepository,
    private val normalizedThreadId: String,
) : (ChatMessageItem) -> ChatMessageItem? {
    override fun invoke(item: ChatMessageItem): ChatMessageItem? {
        return repository.normalizeMessageItem(
            expectedThreadId = normalizedThreadId,
            item = item,
            allowBlankThreadId = false,
        )
    }
}
