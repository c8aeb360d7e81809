package com.pelvania.mobile.savedcontent

class IndexedItemContentTypeAdapter(
    private val items: List<PrivateSavedContentMessage>,
) : (Int) -> Any? {
    // Default content type: every message shares the null type.
    override fun invoke(index: Int): Any? {
        // The read makes an index outside items throw, as the other adapters do.
        items[index]
        return null
    }
}
