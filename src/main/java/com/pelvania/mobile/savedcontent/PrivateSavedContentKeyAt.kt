/*
 * Turns an item key function into one that takes an index, by applying it to items[index].
 */
package com.pelvania.mobile.savedcontent

public class PrivateSavedContentKeyAt(
    private val key: (PrivateSavedContentItem) -> Any?,
    private val items: List<PrivateSavedContentItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
