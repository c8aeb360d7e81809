/*
 * Keys each list item by its message id and ignores the position.
 */
package com.pelvania.mobile.chat

internal object AiMessageIdKey : Function2<Int, AiChatMessage, Any?> {
    override fun invoke(
        index: Int,
        item: AiChatMessage,
    ): Any? = item.id
}
