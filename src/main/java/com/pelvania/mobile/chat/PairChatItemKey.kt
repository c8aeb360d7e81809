package com.pelvania.mobile.chat

class PairChatItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Calls the supplied key function with the index and the item stored there.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
