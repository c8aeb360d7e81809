package com.pelvania.mobile.chat

// Resolves the lazy list key for the message at the given index.
internal class AiItemKeyAt(
    private val key: Function2<Int, AiChatMessage, Any?>,
    private val items: List<AiChatMessage>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items. The key function gets both the
     * index and the item.
     */
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
