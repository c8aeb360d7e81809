/*
 * Turns an item content-type function into one that takes an index, by applying it to
 * items[index]. An index outside the list throws.
 */
package com.pelvania.mobile.savedcontent

public class PrivateSavedContentTypeAt(
    private val contentType: (PrivateSavedContentItem) -> Any?,
    private val items: List<PrivateSavedContentItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
