/*
 * Returns key of the row at an index of items, such as StableKeySelector's stableKey.
 */
package com.pelvania.mobile.savedcontent

class ItemKeyAdapter(
    private val key: (PrivateSavedContentMessageStreamItem) -> Any,
    private val items: List<PrivateSavedContentMessageStreamItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
