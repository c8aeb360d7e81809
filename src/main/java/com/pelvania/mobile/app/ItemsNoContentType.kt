package com.pelvania.mobile.app

// Default content type for list items: none.
object ItemsNoContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
