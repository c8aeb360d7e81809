/*
 * Calls key with an index and the message at that index in items.
 */
package com.pelvania.mobile.savedcontent

class IndexedItemKeyAdapter(
    private val key: (Int, PrivateSavedContentMessage) -> Any,
    private val items: List<PrivateSavedContentMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
