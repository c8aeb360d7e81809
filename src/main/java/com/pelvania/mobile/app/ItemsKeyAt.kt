/*
 * Turns an index into the key of the item at that position.
 */
package com.pelvania.mobile.app

internal class ItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
