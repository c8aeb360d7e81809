/*
 * Returns contentType of the row at the given index; indexes outside items throw.
 */
package com.pelvania.mobile.savedcontent

class ItemContentTypeAdapter(
    private val contentType: (PrivateSavedContentMessageStreamItem) -> Any,
    private val items: List<PrivateSavedContentMessageStreamItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
