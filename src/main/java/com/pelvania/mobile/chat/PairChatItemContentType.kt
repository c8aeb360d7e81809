package com.pelvania.mobile.chat

class PairChatItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Returns chatDisplayRowContentType for the row at an index; any other item type throws on
        // the cast.
        return chatDisplayRowContentType(items[index] as PairChatDisplayRow)
    }
}
