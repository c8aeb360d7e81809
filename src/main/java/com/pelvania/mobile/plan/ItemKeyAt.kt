/*
 * Maps a list index to its item's key using the supplied function.
 */
package com.pelvania.mobile.plan

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
